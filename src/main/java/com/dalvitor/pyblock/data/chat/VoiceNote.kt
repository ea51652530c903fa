/*
 * Builds and parses chat messages that carry a voice note: a readable fallback line, then a
 * query-string marker holding the audio URL, duration and waveform, plus key, nonce and hash for
 * DMs. roomMessage and dmMessage produce that text, while isMarker and parse read it back. parse
 * accepts only https URLs whose host is in ChatMedia.allowedHosts, and fields of the expected
 * length. bars shrinks mic levels into the waveform sent as "w". open decrypts a fetched blob for
 * an encrypted note and returns a plain note's blob unchanged.
 */
package com.dalvitor.pyblock.data.chat

import com.dalvitor.pyblock.data.nostr.ChatMedia
import com.dalvitor.pyblock.data.nostr.DMCrypto
import com.dalvitor.pyblock.data.perks.TierRules
import com.dalvitor.pyblock.data.store.EntitlementsStore
import java.net.URI

object VoiceNote {
    const val ROOM_PREFIX = "pyblock:aud?"
    const val DM_PREFIX = "pyblock:eaud?"
    const val MIME = "audio/mp4"
    const val MAX_SECONDS = 300
    const val MAX_BYTES = 3 * 1024 * 1024
    const val MIN_MS = 700L
    const val BARS = 48

    /** The sender's own cap, from the local tier. */
    fun myMaxSeconds(): Int = TierRules.voiceSeconds(EntitlementsStore.tier)
    fun myBitrate(): Int = TierRules.voiceBitrate(EntitlementsStore.tier)
    /**
     * Minutes and zero-padded seconds, e.g. 125 gives "2:05".
     */
    fun clock(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)
    fun fallbackLine(seconds: Int): String =
        "Voice note · ${clock(seconds)} — update PyBLØCK to play it"

    fun roomMessage(url: String, seconds: Int, bars: ByteArray): String =
        fallbackLine(seconds) + "\n" + ROOM_PREFIX +
            "url=" + url + "&d=" + seconds + "&w=" + DMCrypto.b64url(bars.take(BARS).toByteArray())

    fun dmMessage(url: String, s: DMCrypto.Sealed, seconds: Int, bars: ByteArray): String =
        fallbackLine(seconds) + "\n" + DM_PREFIX + "url=" + url +
            "&k=" + DMCrypto.b64url(s.key) + "&n=" + DMCrypto.b64url(s.nonce) +
            "&h=" + s.sha + "&d=" + seconds + "&w=" + DMCrypto.b64url(bars.take(BARS).toByteArray())

    data class Note(
        val url: String,
        val seconds: Int,
        val bars: ByteArray,
        val key: ByteArray? = null,
        val nonce: ByteArray? = null,
        val sha: String? = null,
    ) {
        val encrypted: Boolean get() = key != null

        // Equality ignores bars, key and nonce. hashCode uses only url, which stays consistent
        // because equal notes share a url.
        override fun equals(other: Any?): Boolean =
            other is Note && url == other.url && sha == other.sha && seconds == other.seconds

        override fun hashCode(): Int = url.hashCode()
    }

    private fun lastLine(text: String): String =
        text.trim().lines().lastOrNull()?.trim() ?: ""

    fun isMarker(text: String): Boolean {
        // Text starting with a word joiner is never treated as a marker
        // (parse rejects it too).
        if (text.startsWith("\u2060")) return false
        val last = lastLine(text)
        return last.startsWith(ROOM_PREFIX) || last.startsWith(DM_PREFIX)
    }

    /** Returns null for anything that isn't a well-formed marker. */
    fun parse(text: String): Note? {
        // A marker must be its own message (at most 2 lines), and text
        // starting with a word joiner is never a marker.
        if (text.startsWith("\u2060")) return null
        // Lines are counted after trimming, so the fallback line plus the marker is exactly 2.
        if (text.trim().lines().size > 2) return null
        val last = lastLine(text)
        val encrypted = last.startsWith(DM_PREFIX)
        if (!encrypted && !last.startsWith(ROOM_PREFIX)) return null
        val qs = last.substringAfter('?').split('&')
            .mapNotNull { kv ->
                val i = kv.indexOf('=')
                // Pairs with no '=' or an empty name are dropped, and for a repeated name toMap
                // keeps the last value.
                if (i <= 0) null else kv.substring(0, i) to kv.substring(i + 1)
            }.toMap()
        val url = qs["url"] ?: return null
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (uri.scheme != "https") return null
        if ((uri.host?.lowercase() ?: return null) !in ChatMedia.allowedHosts) return null
        // Up to 5 seconds of slack over MAX_SECONDS is allowed, so the accepted range is 1..305.
        val seconds = qs["d"]?.toIntOrNull()?.takeIf { it in 1..MAX_SECONDS + 5 } ?: return null
        // A waveform that is absent, yields null from unb64url or is longer than BARS becomes
        // empty, and the note is still accepted.
        val bars = qs["w"]?.let { DMCrypto.unb64url(it) }?.takeIf { it.size <= BARS } ?: byteArrayOf()
        if (!encrypted) return Note(url, seconds, bars)
        // The key must decode to 32 bytes and the nonce to 12, or the whole note is rejected.
        val key = qs["k"]?.let { DMCrypto.unb64url(it) }?.takeIf { it.size == 32 }
            ?: return null
        val nonce = qs["n"]?.let { DMCrypto.unb64url(it) }?.takeIf { it.size == 12 }
            ?: return null
        val sha = qs["h"]?.takeIf { it.length == 64 && it.all { c -> c.isHex() } } ?: return null
        return Note(url, seconds, bars, key, nonce, sha.lowercase())
    }

    private fun Char.isHex(): Boolean = isDigit() || lowercaseChar() in 'a'..'f'

    /** Peak-bucket the mic levels down to [BARS] values scaled to 0..255. */
    fun bars(samples: List<Int>): ByteArray {
        if (samples.isEmpty()) return byteArrayOf()
        // Bucket i covers samples [size*i/n, size*(i+1)/n), so 100 samples give bucket 0 = [0,2).
        // With fewer than BARS samples, each bucket holds one sample.
        val n = samples.size.coerceAtMost(BARS)
        val out = IntArray(n) { i ->
            val lo = samples.size * i / n
            // Keeps every bucket at least one sample wide, so max() never runs on an empty list.
            val hi = (samples.size * (i + 1) / n).coerceAtLeast(lo + 1)
            samples.subList(lo, hi).max()
        }
        // The loudest bucket maps to 255. The floor of 1 avoids dividing by zero when every level
        // is 0, and negative levels clamp to 0.
        val top = out.max().coerceAtLeast(1)
        return ByteArray(n) { (out[it] * 255L / top).toInt().coerceIn(0, 255).toByte() }
    }

    fun open(note: Note, blob: ByteArray): ByteArray? {
        val key = note.key ?: return blob
        // An encrypted note lacking its nonce or hash yields null instead of undecrypted bytes.
        val nonce = note.nonce ?: return null
        val sha = note.sha ?: return null
        return DMCrypto.open(blob, key, nonce, sha, DMCrypto.AAD_VOICE)
    }
}
