package com.dalvitor.pyblock.data.mesh

import android.content.Context
import com.dalvitor.pyblock.data.store.SealedFile

/** The room, threads, names, outbox and caps, kept on-device in a [SealedFile] ([MeshHistoryCodec]). */
internal class MeshHistoryStore(ctx: Context) {
    private val app = ctx.applicationContext
    private val file = SealedFile(app, FILE, ALIAS)

    /** Null when nothing was saved or it can't be read. */
    fun load(): MeshHistoryCodec.Snapshot? = file.read()?.let { MeshHistoryCodec.decode(it) }

    fun save(s: MeshHistoryCodec.Snapshot) {
        file.write(MeshHistoryCodec.encode(s))
    }

    /** Destroys the saved history; returns how many files and keys were left behind. */
    fun wipe(): Int = MeshKeys.destroySealed(app, FILE, ALIAS)

    private companion object {
        const val FILE = "mesh_history.v1"
        const val ALIAS = "pyblock_mesh_history_v1"
    }
}
