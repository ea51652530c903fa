package com.dalvitor.pyblock.data.crypto

import fr.acinq.secp256k1.Secp256k1
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * NIP-44 version 2 payload encryption: secp256k1 ECDH (the shared point's x coordinate),
 * HKDF-SHA256, ChaCha20 (RFC 8439) and HMAC-SHA256 over nonce and ciphertext, with the padding scheme of the
 * spec. Every entry returns null on bad input instead of throwing.
 */
object Nip44 {
    private const val VERSION: Byte = 2
    private const val MIN_PLAINTEXT = 1
    private const val MAX_PLAINTEXT = 65535
    private val SALT = "nip44-v2".toByteArray(Charsets.UTF_8)
    private val secp: Secp256k1 by lazy { Secp256k1.get() }

    /**
     * Conversation key of secret key [sk] (32 bytes) and x-only public key [pk] (64 hex chars):
     * HKDF-extract with salt "nip44-v2" over the x coordinate of sk·P. Symmetric between the two
     * sides; null when either key is invalid.
     */
    fun deriveConversationKey(sk: ByteArray, pk: String): ByteArray? = try {
        val x = hexToBytes(pk.trim())
        require(sk.size == 32 && x != null && x.size == 32)
        val point = secp.pubKeyTweakMul(secp.pubkeyParse(byteArrayOf(2) + x!!), sk)
        // pubKeyTweakMul returns the uncompressed point 04 || x || y; ECDH here is x alone.
        hmac(SALT, point.copyOfRange(1, 33))
    } catch (_: Exception) {
        null
    }

    /**
     * Encrypts [plaintext] (1–65535 UTF-8 bytes) under [conversationKey] with the 32-byte [nonce];
     * returns the base64 payload, or null when a size is out of range.
     */
    fun encrypt(plaintext: String, conversationKey: ByteArray, nonce: ByteArray): String? {
        if (conversationKey.size != 32 || nonce.size != 32) return null
        val padded = pad(plaintext) ?: return null
        val keys = messageKeys(conversationKey, nonce)
        val ct = chacha(keys, padded)
        val mac = hmac(keys.copyOfRange(44, 76), nonce + ct)
        return Base64.getEncoder().encodeToString(byteArrayOf(VERSION) + nonce + ct + mac)
    }

    /**
     * Decrypts a version-2 [payload] under [conversationKey]; null on an unknown version, a bad
     * length, a MAC mismatch or bad padding.
     */
    fun decrypt(payload: String, conversationKey: ByteArray): String? {
        // A leading '#' marks a future non-base64 encoding, which this version does not read.
        if (conversationKey.size != 32 || payload.isEmpty() || payload[0] == '#') return null
        if (payload.length < 132 || payload.length > 87472) return null
        val data = runCatching { Base64.getDecoder().decode(payload) }.getOrNull() ?: return null
        if (data.size < 99 || data.size > 65603 || data[0] != VERSION) return null
        val nonce = data.copyOfRange(1, 33)
        val ct = data.copyOfRange(33, data.size - 32)
        val mac = data.copyOfRange(data.size - 32, data.size)
        val keys = messageKeys(conversationKey, nonce)
        if (!MessageDigest.isEqual(mac, hmac(keys.copyOfRange(44, 76), nonce + ct))) return null
        return unpad(chacha(keys, ct))
    }

    /** Padded length of an [unpaddedLen]-byte plaintext, as the spec computes it. */
    internal fun calcPaddedLen(unpaddedLen: Int): Int {
        if (unpaddedLen <= 32) return 32
        val nextPower = 1 shl (32 - Integer.numberOfLeadingZeros(unpaddedLen - 1))
        val chunk = if (nextPower <= 256) 32 else nextPower / 8
        return chunk * ((unpaddedLen - 1) / chunk + 1)
    }

    private fun pad(plaintext: String): ByteArray? {
        val b = plaintext.toByteArray(Charsets.UTF_8)
        if (b.size < MIN_PLAINTEXT || b.size > MAX_PLAINTEXT) return null
        val out = ByteArray(2 + calcPaddedLen(b.size))
        out[0] = (b.size ushr 8).toByte(); out[1] = b.size.toByte()
        b.copyInto(out, 2)
        return out
    }

    private fun unpad(padded: ByteArray): String? {
        val len = ((padded[0].toInt() and 0xFF) shl 8) or (padded[1].toInt() and 0xFF)
        if (len < MIN_PLAINTEXT || padded.size != 2 + calcPaddedLen(len)) return null
        return String(padded, 2, len, Charsets.UTF_8)
    }

    /** HKDF-expand(conversationKey, info = nonce, 76): ChaCha key 0..32, ChaCha nonce 32..44, HMAC key 44..76. */
    private fun messageKeys(prk: ByteArray, nonce: ByteArray): ByteArray {
        val out = ByteArray(76)
        var t = ByteArray(0)
        var pos = 0
        var i = 1
        while (pos < 76) {
            t = hmac(prk, t + nonce + byteArrayOf(i.toByte()))
            val n = minOf(32, 76 - pos)
            t.copyInto(out, pos, 0, n)
            pos += n; i++
        }
        return out
    }

    /**
     * RFC 8439 ChaCha20 (12-byte nonce, counter 0). The engine is named directly: a "ChaCha20"
     * looked up by name may come from a provider with the original 8-byte-nonce variant.
     */
    private fun chacha(keys: ByteArray, input: ByteArray): ByteArray {
        val c = ChaCha7539Engine()
        c.init(true, ParametersWithIV(KeyParameter(keys, 0, 32), keys, 32, 12))
        return ByteArray(input.size).also { c.processBytes(input, 0, input.size, it, 0) }
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    private fun hexToBytes(s: String): ByteArray? {
        if (s.length % 2 != 0) return null
        val out = ByteArray(s.length / 2)
        for (i in out.indices) {
            val hi = Character.digit(s[i * 2], 16); val lo = Character.digit(s[i * 2 + 1], 16)
            if (hi < 0 || lo < 0) return null
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }
}
