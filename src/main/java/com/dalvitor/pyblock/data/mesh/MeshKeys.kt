package com.dalvitor.pyblock.data.mesh

import android.content.Context
import com.dalvitor.pyblock.data.store.SealedFile
import java.io.File
import java.security.KeyStore

/** The Android Keystore entries behind the mesh's sealed files. */
object MeshKeys {
    /**
     * Deletes the key under [alias]; true when no such key remains. A device without the Android
     * Keystore holds no key to leave behind.
     */
    fun deleteAlias(alias: String): Boolean {
        val ks = runCatching { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }
            .getOrElse { return true }
        return runCatching {
            if (ks.containsAlias(alias)) ks.deleteEntry(alias)
            !ks.containsAlias(alias)
        }.getOrDefault(false)
    }

    /** Destroys the sealed file [name], its temp sibling and its key; returns how many were left behind. */
    internal fun destroySealed(ctx: Context, name: String, alias: String): Int {
        val app = ctx.applicationContext
        runCatching { SealedFile(app, name, alias).wipe() }
        val files = listOf(name, "$name.tmp").count { !MeshWipe.destroyFile(File(app.noBackupFilesDir, it)) }
        return files + if (deleteAlias(alias)) 0 else 1
    }
}
