package com.dalvitor.pyblock.data.nostr

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.store.SecurePrefs
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Delete-permission gate state + the hard-shred wipe of everything chat-related:
 * encrypted stores, plain prefs, message files, staged voice notes, in-memory
 * caches and DM notifications. Every step is best-effort so a failing one never
 * stops the rest.
 */
object ChatShred {

    /**
     * The gate flag is set to true during wipe and only resetForTest sets it back to false, so
     * observers of done never see it drop on its own.
     */
    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done
    fun isDone() = _done.value

    /**
     * Each pair is passed in order as the two name arguments of SecurePrefs.open.
     */
    internal val SECURE = listOf(
        "pyblock_dm_archive_enc" to "pyblock_dm_archive",
        "pyblock_dmfs_sec" to "pyblock_dmfs_sec_legacy",
        "pyblock_dmfs_log_enc" to "pyblock_dmfs_log",
        "pyblock_dm_read_enc" to "pyblock_dm_read",
        "pyblock_dm_ttl_enc" to "pyblock_dm_ttl",
        "pyblock_dm_ttl_del_enc" to "pyblock_dm_ttl_del",
    )
    internal val PLAIN = listOf(
        "pyblock_dmfs_pub", "pyblock_dmfs_peers", "pyblock_dmfs_intro",
        "pyblock_dmfs_resent", "pyblock_dm_gift", "pyblock_dm_copies",
        "pyblock_selfcopy", "pyblock_paynym_hello_v2", "pyblock_dm_keys",
        "pyblock_dm_push", "pyblock_chat_push", "pyblock_chat_names",
        "pyblock_gw_cursor", "pyblock_nip09", "pyblock_dm_archive_meta",
    )
    internal val FILES = listOf("dms.bin", "dms.bin.tmp")

    /** Wipe everything chat-related. */
    fun wipe(ctx: Context) {
        val app = ctx.applicationContext
        // Stop the mesh so nothing writes underneath the wipe.
        runCatching { Mesh.wipeForChatDelete(app) }
        // Stop the DM store FIRST so nothing can rewrite what we erase.
        runCatching { DmFs.identityChanging(app) }
        // The gate goes down immediately.
        _done.value = true
        // Drop the Nostr identity before its stores are cleared.
        runCatching { Nostr.wipeIdentity(app) }
        // 1) the encrypted stores.
        SECURE.forEach { (p, k) -> runCatching { SecurePrefs.open(app, p, k, false).edit().clear().commit() } }
        // 2) the rest.
        PLAIN.forEach { runCatching { app.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() } }
        // The archive is a SealedFile, which lives in noBackupFilesDir.
        FILES.forEach { runCatching { File(app.noBackupFilesDir, it).delete() } }
        runCatching { // any staged voice notes
            // listFiles returns null when the directory cannot be read, hence the safe call.
            app.noBackupFilesDir.listFiles { f -> f.isFile && EphemeralSweep.voiceFile(f.name) }
                ?.forEach { it.delete() }
        }
        runCatching { ChatNames.forget() }
        runCatching { DmKeyDirectory.forget() }
        runCatching { DmReadStore.forget() }
        // This step runs even when every earlier step failed, because each step sits in its own
        // runCatching.
        runCatching { cancelDmNotifications(app) }
    }

    private fun cancelDmNotifications(app: Context) {
        // getSystemService may return null, and then there is nothing to cancel.
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        // Cancelling by both tag and id is needed because a notification posted with a tag only
        // matches when both are given.
        nm.activeNotifications
            .filter { it.notification.channelId == "pyblock.chat" }
            .forEach { nm.cancel(it.tag, it.id) }
    }

    /** Relaunch then hard-exit so any in-memory state dies too. */
    fun restartApp(ctx: Context) {
        val app = ctx.applicationContext
        runCatching {
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application
            // context. makeRestartActivityTask also clears the existing task.
            if (intent != null) app.startActivity(
                Intent.makeRestartActivityTask(intent.component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // The exit runs even if the relaunch failed or there was no launch intent.
        Runtime.getRuntime().exit(0)
    }

    /** Test hook: reset the gate state between cases. */
    internal fun resetForTest() { _done.value = false }
}
