package com.dalvitor.pyblock.data.nostr

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object NostrPow {
    /** Difficulty used when the relay advertises none; [MAX_TARGET] caps any target. */
    const val DEFAULT_TARGET = 16
    const val MAX_TARGET = 20
    const val KIND_ROOM = 42

    /**
     * Volatile so a target set from the relay info is seen by miners on other threads.
     */
    @Volatile private var relayTarget: Int? = null

    /** The relay's advertised difficulty, or the protocol default when the
     *  relay advertises nothing. */
    val target: Int
        get() = relayTarget ?: DEFAULT_TARGET

    /** Read `limitation.min_pow_difficulty` out of the relay information
     *  document, clamped to [MAX_TARGET]. Negative or unreadable values are ignored. */
    fun noteRelayInfo(json: String?) {
        val raw = json ?: return
        val difficulty = runCatching {
            (((Json.parseToJsonElement(raw) as JsonObject)["limitation"] as? JsonObject)
                ?.get("min_pow_difficulty") as? JsonPrimitive)?.content?.toIntOrNull()
        }.getOrNull()
        if (difficulty != null && difficulty >= 0)
            relayTarget = difficulty.coerceAtMost(MAX_TARGET)
    }

    /**
     * Whether proof-of-work is required: only for kind-42 and kind-1010 events
     * whose "e" tag points at one of [channels].
     */
    fun applies(kind: Int, tags: List<List<String>>, channels: Set<String>): Boolean = when (kind) {
        KIND_ROOM, 1010 -> tags.any { it.size >= 2 && it[0] == "e" && it[1] in channels }
        else -> false
    }

    /** Number of leading zero bits of an event id. */
    fun difficulty(id: ByteArray): Int {
        var zeroBits = 0
        for (byte in id) {
            // Masking to unsigned keeps negative bytes from sign-extending, which would report
            // zero leading bits.
            val b = byte.toInt() and 0xff
            if (b != 0) {
                // The int holds the byte in its low 8 bits, so 24 of its leading zeros are
                // padding. For example, 0x0f gives 28 - 24 = 4, and an id starting 00 00 0f scores
                // 8 + 8 + 4 = 20.
                zeroBits += Integer.numberOfLeadingZeros(b) - 24 // leading zero bits in this byte
                break
            }
            zeroBits += 8
        }
        return zeroBits
    }

    /** Number of leading zero bits of a hex event id; chunks that are not hex are skipped. */
    fun difficulty(idHex: String): Int {
        // A trailing odd digit becomes its own byte; for example, "abc" gives 0xab, 0x0c.
        val bytes = idHex.chunked(2).mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray()
        return difficulty(bytes)
    }

    /** The target this event's ["nonce"] tag commits its id to (0 when
     *  absent); the last nonce tag wins. */
    fun committedTarget(tags: List<List<String>>): Int =
        tags.lastOrNull { it.size >= 3 && it[0] == "nonce" }?.get(2)?.toIntOrNull() ?: 0

    /**
     * Solve NIP-13: stamp a nonce tag committing the id to [target] leading
     * zero bits (capped at [MAX_TARGET]), counting until the real id clears
     * it. Any stale nonce is stripped first. Null when [cancelled] stops the
     * search.
     *
     * Strategy: the only mutation per probe is the counter, so the event is
     * serialized once around a placeholder, split at the counter token, and
     * the prefix/suffix byte arrays are reused for every hash. The digest
     * primed with the prefix is cloned per attempt when cloning is supported;
     * otherwise a fresh digest is primed each time.
     */
    fun mine(
        pubkey: String,
        createdAt: Long,
        kind: Int,
        tags: List<List<String>>,
        content: String,
        target: Int = NostrPow.target,
        cancelled: () -> Boolean = { false },
    ): List<List<String>>? {
        // Dropping old nonce tags keeps exactly one commitment in the preimage. Empty tags are
        // kept.
        val base = tags.filterNot { it.isNotEmpty() && it[0] == "nonce" }
        // With no difficulty, no nonce tag is added at all.
        if (target <= 0) return base
        val committed = minOf(target, MAX_TARGET)
        val token = "POWNONCE7f3a9c" // out of counter-space; unique in practice
        val serialized = serialize(pubkey, createdAt, kind, base + listOf(listOf("nonce", token, "$committed")), content)
        // The +1 skips the opening quote, so the prefix ends with the quote and the suffix starts
        // with the closing quote. The counter digits then land inside the JSON string. The token
        // needs no escaping, so it appears verbatim.
        val start = serialized.indexOf("\"$token\"") + 1 // offset of the token's first char
        val prefix = serialized.substring(0, start).toByteArray(Charsets.UTF_8)
        val suffix = serialized.substring(start + token.length).toByteArray(Charsets.UTF_8)
        val primed = MessageDigest.getInstance("SHA-256").apply { update(prefix) }
        // MessageDigest.clone throws CloneNotSupportedException when the provider cannot copy its
        // state. That is probed once here rather than on every attempt.
        val cloneable = runCatching { primed.clone() }.isSuccess

        var counter = 0L
        while (true) {
            // Poll the supplied signal every 4096 attempts; null = cancelled.
            if ((counter and 0xFFF) == 0L && cancelled()) return null
            val d = if (cloneable) {
                primed.clone() as MessageDigest
            } else {
                MessageDigest.getInstance("SHA-256").apply { update(prefix) }
            }
            // Decimal ASCII digits never need escaping, so prefix + digits + suffix is exactly
            // what serialize would produce with the counter in the tag.
            d.update(counter.toString().toByteArray(Charsets.US_ASCII))
            d.update(suffix)
            if (difficulty(d.digest()) >= target) {
                return base + listOf(listOf("nonce", counter.toString(), "$committed"))
            }
            counter++
        }
    }

    // Exact NIP-01 wire encoding for the id preimage.
    internal fun serialize(pubkey: String, createdAt: Long, kind: Int, tags: List<List<String>>, content: String): String {
        val sb = StringBuilder("[0,\"")
        sb.append(pubkey).append("\",").append(createdAt).append(',').append(kind).append(",[")
        tags.forEachIndexed { i, tag ->
            if (i > 0) sb.append(',')
            sb.append('[')
            tag.forEachIndexed { j, v ->
                if (j > 0) sb.append(',')
                sb.append(jsonEscape(v))
            }
            sb.append(']')
        }
        sb.append("],").append(jsonEscape(content)).append(']')
        return sb.toString()
    }

    private fun jsonEscape(s: String): String {
        val sb = StringBuilder("\"")
        for (c in s) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c.code < 0x20) sb.append("\\u%04x".format(c.code)) else sb.append(c)
            }
        }
        sb.append('"')
        return sb.toString()
    }
}
