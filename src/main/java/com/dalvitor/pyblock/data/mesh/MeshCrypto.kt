package com.dalvitor.pyblock.data.mesh

import com.google.crypto.tink.aead.internal.InsecureNonceChaCha20Poly1305
import com.google.crypto.tink.subtle.Ed25519Sign
import com.google.crypto.tink.subtle.Ed25519Verify
import com.google.crypto.tink.subtle.X25519
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The mesh's primitives: X25519, Ed25519, ChaCha20-Poly1305 with an explicit nonce, SHA-256 and
 * HMAC-SHA256. Curve and AEAD work is Tink's pure-Java code, so it runs the same on every Android
 * version and on the JVM.
 */
object MeshCrypto {

    /** SHA-256 over the concatenation of [parts]. */
    fun sha256(vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        for (p in parts) md.update(p)
        return md.digest()
    }

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // An empty key is legal for HMAC but refused by SecretKeySpec; one zero byte pads to the
        // same block.
        mac.init(SecretKeySpec(if (key.isEmpty()) ByteArray(1) else key, "HmacSHA256"))
        return mac.doFinal(data)
    }

    /** A fresh clamped X25519 private key. */
    fun x25519NewPrivate(): ByteArray = X25519.generatePrivateKey()

    fun x25519Public(priv: ByteArray): ByteArray = X25519.publicFromPrivate(priv)

    /** The shared secret; throws on a malformed or low-order public key. */
    fun x25519(priv: ByteArray, pub: ByteArray): ByteArray = X25519.computeSharedSecret(priv, pub)

    /** The 32-byte Ed25519 public key of a 32-byte seed. */
    fun ed25519Public(seed: ByteArray): ByteArray = Ed25519Sign.KeyPair.newKeyPairFromSeed(seed).publicKey

    fun ed25519Sign(seed: ByteArray, data: ByteArray): ByteArray = Ed25519Sign(seed).sign(data)

    /** False for a wrong signature or a malformed key, never throws. */
    fun ed25519Verify(pub: ByteArray, sig: ByteArray, data: ByteArray): Boolean =
        runCatching { Ed25519Verify(pub).verify(sig, data) }.isSuccess

    /** ChaCha20-Poly1305: ciphertext followed by the 16-byte tag. */
    fun chachaSeal(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, ad: ByteArray): ByteArray =
        InsecureNonceChaCha20Poly1305(key).encrypt(nonce, plaintext, ad)

    /** Opens [chachaSeal]'s output; throws when the tag does not verify. */
    fun chachaOpen(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, ad: ByteArray): ByteArray =
        InsecureNonceChaCha20Poly1305(key).decrypt(nonce, ciphertext, ad)

    /**
     * A peer's mesh ID: the first 8 bytes of SHA-256 over its Noise static key, as 16 hex chars,
     * so the ID is a prefix of the peer's fingerprint.
     */
    fun peerId(noiseStatic: ByteArray): String = sha256(noiseStatic).copyOf(8).toHex()
}
