package com.dalvitor.pyblock.data.mesh

import android.content.Context
import com.dalvitor.pyblock.data.store.SealedFile
import kotlinx.serialization.json.Json

/** What the courier carries and its prekeys ([MeshCourier.State]), kept in a [SealedFile]. */
internal class MeshCourierStore(ctx: Context) {
    private val app = ctx.applicationContext
    private val file = SealedFile(app, FILE, ALIAS)
    private val json = Json { ignoreUnknownKeys = true }

    /** Null when nothing was saved or it can't be read. */
    fun load(): MeshCourier.State? = file.read()?.let {
        runCatching { json.decodeFromString(MeshCourier.State.serializer(), String(it, Charsets.UTF_8)) }.getOrNull()
    }

    fun save(s: MeshCourier.State) {
        file.write(json.encodeToString(MeshCourier.State.serializer(), s).toByteArray(Charsets.UTF_8))
    }

    /** Destroys the saved state; returns how many files and keys were left behind. */
    fun destroy(): Int = MeshKeys.destroySealed(app, FILE, ALIAS)

    private companion object {
        const val FILE = "mesh_courier.v1"
        const val ALIAS = "pyblock_mesh_courier_v1"
    }
}
