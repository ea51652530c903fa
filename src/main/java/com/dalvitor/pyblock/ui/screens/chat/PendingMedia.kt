package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.chat.VoiceNote
import com.dalvitor.pyblock.data.chat.VoiceRecorder
import com.dalvitor.pyblock.data.net.ChatMediaRepo
import com.dalvitor.pyblock.data.nostr.DMCrypto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID

/**
 * In-app outbox for attachments. A pending item is registered the moment a send
 * starts and stays in [items] while its job runs. On success the item is discarded;
 * on failure it is kept, marked as failed, and can be retried or discarded.
 *
 * Generic over scope (room id or "dm:<peer>") so it serves the Lounge, rooms, and
 * DMs alike. Each job is a suspending function returning true on success.
 */
object PendingMedia {

    const val LOUNGE = "lounge"
    const val ROOM = "room"
    /**
     * Lowercased so the same peer maps to one scope whatever the input case.
     */
    fun dm(peer: String) = "dm:${peer.lowercase()}"

    sealed class Kind {
        object Image : Kind()
        class Voice(val seconds: Int, val bars: ByteArray) : Kind()
    }

    data class Item(
        val id: String,
        val scope: String,
        val kind: Kind,
        val failed: Boolean = false,
    )

    private val _items = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = _items.asStateFlow()

    /**
     * Jobs stay here after a failure so retry can rerun the same lambda. Only discard removes
     * them.
     */
    private val jobs = HashMap<String, suspend () -> Boolean>()
    /**
     * SupervisorJob keeps one failed job from cancelling the others. Main.immediate starts a job
     * at once, up to its first suspension, when called on the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Register a pending item and start it immediately. */
    fun send(scope: String, kind: Kind, job: suspend () -> Boolean) {
        val item = Item(UUID.randomUUID().toString(), scope, kind)
        jobs[item.id] = job
        _items.value = _items.value + item
        run(item.id)
    }

    /** Retry a failed item. */
    fun retry(id: String) {
        // Clears the failed flag first so the item shows as in progress again while it reruns.
        _items.value = _items.value.map { if (it.id == id) it.copy(failed = false) else it }
        run(id)
    }

    /** Remove a pending item (after success or on dismiss). */
    fun discard(id: String) {
        _items.value = _items.value.filterNot { it.id == id }
        jobs.remove(id)
    }

    private fun run(id: String) {
        // A discarded item has no job, so a late retry does nothing.
        val job = jobs[id] ?: return
        appScope.launch {
            // A thrown exception counts as a failure.
            val ok = runCatching { job() }.getOrDefault(false)
            if (ok) discard(id)
            else _items.value = _items.value.map { if (it.id == id) it.copy(failed = true) else it }
        }
    }

    // ── Ready-made voice senders ──────

    /**
     * Upload a Lounge/room voice note as a pending item, then post it to the chat via
     * [post].
     */
    fun sendRoomVoice(scope: String, take: VoiceRecorder.Take, post: (String) -> Unit) {
        send(scope, Kind.Voice(take.seconds, take.bars)) {
            // A retry reruns the whole lambda, so a failure after this point uploads again.
            val url = ChatMediaRepo.uploadVoice(take.bytes) ?: return@send false
            post(VoiceNote.roomMessage(url, take.seconds, take.bars))
            true
        }
    }

    /**
     * Seal a DM voice note as a pending item, upload the sealed blob, and deliver it
     * via [send].
     */
    fun sendDmVoice(peer: String, take: VoiceRecorder.Take, send: (String) -> Unit) {
        // The object's own send is named in full because the parameter `send` shadows it. A false
        // return from either step marks the item failed.
        PendingMedia.send(dm(peer), Kind.Voice(take.seconds, take.bars)) {
            val sealed = DMCrypto.seal(
                plain = take.bytes, aad = DMCrypto.AAD_VOICE,
            ) ?: return@send false
            val url = ChatMediaRepo.uploadEncrypted(sealed.blob) ?: return@send false
            send(VoiceNote.dmMessage(url, sealed, take.seconds, take.bars))
            true
        }
    }
}
