/*
 * Encrypts and decrypts chat media with AES-256-GCM and carries the decryption material in a text
 * reference of the form pyblock:eimg?url=…&k=…&n=…&h=…. The sender calls seal, uploads the blob,
 * then builds the reference with marker. The receiver calls parse, which accepts only a
 * whitelisted https host and well-formed key, nonce and digest, then passes the fields to open.
 * open rejects the blob unless its SHA-256 and GCM tag both match and the same AAD is supplied.
 * safetyCode derives a comparison code from two identifiers.
 */
package com.dalvitor.pyblock.data.nostr

import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * DM medya atıfları için AES-GCM yardımcıları: şifreleme, çözme, `pyblock:eimg?` atıfı
 * oluşturma/ayrıştırma ve güvenlik kodu.
 */
object DMCrypto {

    /**
     * Passing this instead of the default AAD separates voice blobs: one sealed with it fails to
     * open under the image AAD, and the reverse.
     */
    val AAD_VOICE: ByteArray = "pyblock/eaud/v1".toByteArray()

    /** Bir AEAD şifreleme sonucu: şifreli baytlar, anahtar ve nonce. */
    class Sealed(val blob: ByteArray, val key: ByteArray, val nonce: ByteArray) {
        // Recomputed on every read as lowercase hex, which is the form open compares against.
        val sha: String get() = hex(sha256(blob))
    }

    /** Ayrıştırılmış bir gelen atıf. */
    data class ImageRef(val url: String, val key: ByteArray, val nonce: ByteArray, val sha: String) {
        /**
         * Arrays are compared by content because data-class equality would compare them by
         * reference.
         */
        override fun equals(other: Any?): Boolean = other is ImageRef && url == other.url &&
            key.contentEquals(other.key) && nonce.contentEquals(other.nonce) && sha == other.sha
        /**
         * Consistent with equals, since equal refs always share the same sha.
         */
        override fun hashCode(): Int = sha.hashCode()
    }

    private val AAD = "pyblock/eimg/v1".toByteArray()
    private val rng = SecureRandom()

    /** Düz baytlara rastgele 256-bit anahtar + IV ile AES-256-GCM uygular (AAD ile). */
    fun seal(plain: ByteArray, key: ByteArray = random(32), nonce: ByteArray = random(12), aad: ByteArray = AAD): Sealed? =
        runCatching {
            // Checked inside runCatching, so a wrong key or nonce size yields null rather than an
            // exception.
            require(key.size == 32 && nonce.size == 12)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            c.updateAAD(aad)
            Sealed(c.doFinal(plain), key, nonce)
        }.getOrNull()

    /** Bütünlük ve boyut denetimiyle sunucu baytlarını çözer. */
    fun open(blob: ByteArray, key: ByteArray, nonce: ByteArray, sha: String, aad: ByteArray = AAD): ByteArray? {
        // A GCM output always carries a 16-byte tag, so a blob of 16 bytes or fewer holds no
        // payload; the cap is 3 MiB (3,145,728 bytes).
        if (blob.size <= 16 || blob.size > MAX_BLOB || key.size != 32 || nonce.size != 12) return null
        // The digest is checked before decryption, and the expected value is lowercased to match
        // hex output.
        if (hex(sha256(blob)) != sha.lowercase()) return null
        return runCatching {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            c.updateAAD(aad)
            c.doFinal(blob)
        }.getOrNull()
    }

    /** URL, anahtar, nonce ve özetten `pyblock:eimg?` atıfını oluşturur. */
    fun marker(url: String, s: Sealed): String =
        "pyblock:eimg?url=$url&k=${b64url(s.key)}&n=${b64url(s.nonce)}&h=${s.sha}"

    /** Atıfı metinden ayrıştırır; yalnız izinli https sunucularını ve geçerli anahtar/nonce/özeti kabul eder. */
    fun parse(text: String): ImageRef? {
        if (!text.startsWith("pyblock:eimg?")) return null
        // Each pair is split at its first '='; pairs with no name are dropped, and toMap keeps the
        // last of any duplicate key.
        val p = text.substringAfter("?").split("&").mapNotNull {
            val i = it.indexOf('='); if (i <= 0) null else it.substring(0, i) to it.substring(i + 1)
        }.toMap()
        val url = p["url"] ?: return null
        val u = runCatching { URI(url) }.getOrNull() ?: return null
        if (u.scheme != "https" || u.host?.lowercase() !in ChatMedia.allowedHosts) return null
        val k = p["k"]?.let { unb64url(it) } ?: return null
        if (k.size != 32) return null
        val n = p["n"]?.let { unb64url(it) } ?: return null
        if (n.size != 12) return null
        val h = p["h"] ?: return null
        // Exactly 64 hex characters, i.e. a SHA-256 digest, stored lowercase.
        if (h.length != 64 || !h.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
        return ImageRef(url, k, n, h.lowercase())
    }

    /** İki taraf için sıradan bağımsız ortak güvenlik kodu. */
    fun safetyCode(a: String, b: String): Pair<List<Int>, String> {
        // Sorting makes safetyCode(a, b) equal safetyCode(b, a).
        val (lo, hi) = listOf(a.lowercase(), b.lowercase()).sorted()
        val d = sha256("pyblock/dm-safety/v1|$lo|$hi".toByteArray())
        // Digest bytes 8–13, each reduced mod 24, give six values in 0..23.
        val words = (0 until 6).map { ((d[8 + it].toInt() and 0xff) % 24) }
        // The first 8 bytes become 16 uppercase hex characters grouped as "1A2B 3C4D 5E6F 7A8B".
        val text = (0 until 8).joinToString("") { "%02X".format(d[it].toInt() and 0xff) }
            .chunked(4).joinToString(" ")
        return words to text
    }

    fun random(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }
    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    fun unb64url(s: String): ByteArray? = runCatching {
        // The 64-character cap covers a 32-byte key (43 characters) and a 12-byte nonce (16
        // characters); any decode failure also yields null.
        if (s.length > 64 || !s.all { it.isLetterOrDigit() || it == '-' || it == '_' }) return null
        Base64.getUrlDecoder().decode(s)
    }.getOrNull()
    /** Kabul edilen en büyük şifreli gövde boyutu. */
    const val MAX_BLOB = 3 * 1024 * 1024
}
