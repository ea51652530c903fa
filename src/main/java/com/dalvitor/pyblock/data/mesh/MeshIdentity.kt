package com.dalvitor.pyblock.data.mesh

import android.content.Context
import com.dalvitor.pyblock.data.store.SealedFile
import java.security.SecureRandom

/**
 * This device's long-term mesh keys: the X25519 Noise static key, whose hash is the peer ID and
 * fingerprint others know us by, and the Ed25519 key that signs announces and public lines.
 * Stored in a [SealedFile].
 */
class MeshIdentity(val noisePrivate: ByteArray, val signingSeed: ByteArray) {
    val noisePublic: ByteArray = MeshCrypto.x25519Public(noisePrivate)
    val signingPublic: ByteArray = MeshCrypto.ed25519Public(signingSeed)

    /** SHA-256 of [noisePublic], 64 lowercase hex. */
    val fingerprint: String = MeshCrypto.sha256(noisePublic).toHex()
    val peerID: String = MeshCrypto.peerId(noisePublic)

    companion object {
        private const val FILE = "mesh_identity.v1"
        private const val ALIAS = "pyblock_mesh_identity_v1"

        /** Fresh keys, not stored. */
        fun random(): MeshIdentity =
            MeshIdentity(MeshCrypto.x25519NewPrivate(), ByteArray(32).also { SecureRandom().nextBytes(it) })

        /** The stored identity, made and stored on first use. */
        fun load(ctx: Context): MeshIdentity {
            val f = SealedFile(ctx, FILE, ALIAS)
            f.read()?.let { decode(it) }?.let { return it }
            return random().also { f.write(encode(it)) }
        }

        /** Stores and returns a fresh identity unlike [old]; the old keys are zeroed. */
        fun replaced(ctx: Context, old: MeshIdentity?): MeshIdentity {
            var id = random()
            while (old != null && id.noisePublic.contentEquals(old.noisePublic)) id = random()
            SealedFile(ctx, FILE, ALIAS).write(encode(id))
            old?.noisePrivate?.fill(0)
            old?.signingSeed?.fill(0)
            return id
        }

        /** Destroys the stored identity; returns how many files and keys were left behind. */
        fun wipe(ctx: Context): Int = MeshKeys.destroySealed(ctx, FILE, ALIAS)

        // Version byte, then the two 32-byte secrets.
        private fun encode(id: MeshIdentity): ByteArray = byteArrayOf(1) + id.noisePrivate + id.signingSeed

        private fun decode(b: ByteArray): MeshIdentity? {
            if (b.size != 65 || b[0] != 1.toByte()) return null
            return runCatching { MeshIdentity(b.copyOfRange(1, 33), b.copyOfRange(33, 65)) }.getOrNull()
        }
    }
}
