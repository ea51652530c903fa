package com.dalvitor.pyblock.data.nostr

import com.dalvitor.pyblock.data.crypto.Nip44
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * NIP-17 / NIP-59 private direct messages:
 *
 * rumor (kind 14, UNSIGNED)
 *   → seal  (kind 13, NIP-44 encrypted with the sender's key,
 *            `pubkey` = sender, `created_at` randomized up to 48 hrs)
 *   → wrap  (kind 1059, NIP-44 encrypted with a one-time ephemeral key,
 *            `p` = recipient for routing, `created_at` randomized)
 *
 * A relay operator sees only a wrap addressed to pubkey X, from a throwaway key,
 * carrying NIP-44 ciphertext stamped sometime in the past 48 hours.
 *
 * The SEAL's `pubkey` is your real key and the receiver learns who you are from
 * it (NIP-17 by design).
 */
object GiftWrap {
    const val KIND_RUMOR = 14  // NIP-17 DM
    const val KIND_SEAL = 13
    const val KIND_WRAP = 1059

    /** Kinds accepted as chat DMs. */
    val CHAT_KINDS = setOf(KIND_RUMOR, 1010)

    private val rng = SecureRandom()

    /**
     * Up to 48 hours in the past. Randomizing `created_at` is what defeats
     * timing correlation between a send and a receive.
     */
    fun randomPast(now: Long): Long = now - rng.nextInt(172801)

    /**
     * accessOrder is false, so entries stay in insertion order and reads never refresh them. Once
     * a put makes the size 65, the oldest-inserted seal is dropped, so at most 64 are kept.
     */
    private val seals = object : LinkedHashMap<String, SealKept>(16, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SealKept>?) = size > 64
    }

    /** The seal a wrap carries — re-encryptable by its author, whose key lives in memory. */
    private class SealKept(
        val sealJson: String, val target: String, val wrapTags: List<List<String>>,
    ) {
        var copy: NostrEvent? = null
    }

    /**
     * A copy of a kept wrap, PoW-mined under a fresh ephemeral key.
     *
     * The copy is rebuilt as a real wrap: same seal, re-encrypted to the same target,
     * signed by a key minted for this one envelope.
     *
     * Cached, so a retried publish reuses the same bytes while the cached copy is still
     * [reusable] for this difficulty; `fresh` forces a new one.
     */
    fun minedCopy(wrapId: String, now: Long, target: Int = 16, fresh: Boolean = false): NostrEvent? {
        return try {
            // Null when this wrap id was never sealed here, was evicted by newer seals, or was cleared
            // by forgetSeals.
            val kept = synchronized(seals) { seals[wrapId] } ?: return null
            if (!fresh) {
                // Read under the lock because the copy is written under it at the end of this method.
                val copy = synchronized(seals) { kept.copy }
                // A cached copy passes only if its created_at is at least now - 175800, which is 48 h
                // 50 min back, and it has a nonce tag whose third element equals target. A copy mined
                // at 16 is therefore not reused when 20 is asked for.
                if (copy != null && reusable(copy, target, now)) return copy
            }
            val ekey = random(32)
            // A new ephemeral key on every call, so each copy has a different pubkey from the original
            // wrap and from earlier copies.
            val key = Nip44.deriveConversationKey(ekey, kept.target) ?: return null
            val ct = Nip44.encrypt(kept.sealJson, key, random(32)) ?: return null
            val pubkey = Nostr.xOnlyHex(ekey)
            val created = randomPast(now)
            // The p tag goes first, then the kept wrap tags, the same layout sealAndWrap used. Null
            // when mining gives no result.
            val tags = NostrPow.mine(
                pubkey, created, KIND_WRAP, listOf(listOf("p", kept.target)) + kept.wrapTags, ct, target,
            ) ?: return null
            // The new copy replaces any cached one, so a later non-fresh call returns this event.
            Nostr.signWith(ekey, KIND_WRAP, tags, ct, created).also { synchronized(seals) { kept.copy = it } }
        } catch (_: Throwable) {
            null
        }
    }

    /** A cached copy is reused only while it is recent enough and mined at the requested difficulty. */
    fun reusable(c: NostrEvent, target: Int, now: Long): Boolean =
        c.created_at >= now - 176400L + 600 &&
            c.tags.any { it.size >= 3 && it[0] == "nonce" && it[2] == target.toString() }

    /** A decrypted NIP-17 chat message. */
    data class Rumor(
        val id: String,
        val pubkey: String,
        val createdAt: Long,
        val kind: Int,
        val tags: List<List<String>>,
        val content: String,
    ) {
        /** The first `p` tag of the rumor: the recipient of this DM. */
        val recipient: String? get() = tags.firstOrNull { it.size >= 2 && it[0] == "p" }?.get(1)
    }

    /**
     * An unsigned rumor. `at` is a required argument: callers pass the
     * message's own moment.
     */
    fun rumor(from: String, to: String, text: String, at: Long, extra: List<List<String>> = emptyList(), kind: Int = KIND_RUMOR): Rumor {
        // The recipient's p tag comes before the extra tags, so Rumor.recipient returns `to` even
        // if extra holds further p tags.
        val tags = listOf(listOf("p", to)) + extra
        // The id is hashed under the rumor's actual kind.
        val ser = Nostr.serializeForId(from, at, kind, tags, text)
        // unwrap recomputes this hash from the parsed fields and rejects the rumor on any
        // mismatch.
        return Rumor(sha256Hex(ser), from, at, kind, tags, text)
    }

    /**
     * Lowercase hex, 64 characters, the same form as the ids this computes against.
     */
    private fun sha256Hex(s: String) = MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * A complete NIP-17 DELIVERY of one message: the wrap addressed to the recipient
     * AND wraps addressed to ourselves (so our own later sessions can decrypt what
     * we sent).
     */
    class Wrapped(
        val rumor: Rumor,
        /** Addressed to the recipient. */
        val toThem: NostrEvent,
        /** A copy of the SAME rumor, addressed to us and tagged "self". */
        val toMe: NostrEvent,
        /** Another copy addressed to us, without the "self" tag. */
        val toMeBackup: NostrEvent,
    )

    /**
     * Only the seal and wrap timestamps are randomized. The rumor keeps rumorAt, which defaults to
     * now.
     */
    fun wrap(text: String, to: String, mySecret: ByteArray, now: Long, wrapTags: List<List<String>> = emptyList(), rumorTags: List<List<String>> = emptyList(), rumorKind: Int = KIND_RUMOR, rumorAt: Long = now): Wrapped? = try {
        val myPub = Nostr.xOnlyHex(mySecret)

        val r = rumor(myPub, to, text, at = rumorAt, extra = rumorTags, kind = rumorKind)
        /**
         * If any of the three wraps fails, the whole delivery is null. No partial Wrapped is
         * returned.
         */
        val toThem = sealAndWrap(r, to, mySecret, now, wrapTags) ?: return null
        // Addressed to US, tagged "self". A second wrap is needed because each one
        // can be decrypted by its recipient only.
        val toMe = sealAndWrap(r, myPub, mySecret, now, wrapTags + listOf(listOf("t", "self"))) ?: return null
        // A further self-addressed wrap carrying only the caller's wrap tags.
        val toMeBackup = sealAndWrap(r, myPub, mySecret, now, wrapTags) ?: return null
        Wrapped(r, toThem, toMe, toMeBackup)
    } catch (_: Throwable) {
        null
    }

    private fun sealAndWrap(r: Rumor, target: String, mySecret: ByteArray, now: Long, wrapTags: List<List<String>>): NostrEvent? {
        // Seal: the rumor encrypted to the target, with our real key.
        val sk = Nip44.deriveConversationKey(mySecret, target) ?: return null
        val sealContent = Nip44.encrypt(rumorJson(r), sk, random(32)) ?: return null
        // The seal has no tags. Each call draws its own random timestamps, so the three wraps of
        // one delivery carry unrelated created_at values.
        val seal = Nostr.signWith(mySecret, KIND_SEAL, emptyList(), sealContent, randomPast(now))

        // Wrap: the seal encrypted to the target, with a one-time ephemeral key —
        // so the sender appears under a throwaway pubkey the relay cannot link
        // to the person. Our real npub appears only encrypted, inside the seal's
        // content, which only the target can read.
        val ekey = random(32)
        // The recipient derives this same key from their own secret and the wrap's pubkey, as
        // unwrap does.
        val wk = Nip44.deriveConversationKey(ekey, target) ?: return null
        val sealJson = eventJson(seal)
        val wrapContent = Nip44.encrypt(sealJson, wk, random(32)) ?: return null
        val wrap = Nostr.signWith(ekey, KIND_WRAP, listOf(listOf("p", target)) + wrapTags, wrapContent, randomPast(now))

        // Kept as the signed seal beside the target, so [minedCopy] can re-wrap it later.
        // Only the newest 64 are kept.
        synchronized(seals) { seals[wrap.id] = SealKept(sealJson, target, wrapTags) }
        return wrap
    }

    /** Drops every kept seal. */
    fun forgetSeals() { synchronized(seals) { seals.clear() } }

    /**
     * Decrypt a gift wrap addressed to us. Returns the rumor, or null if it isn't
     * ours / isn't an accepted kind / fails verification.
     */
    fun unwrap(ev: NostrEvent, mySecret: ByteArray, kinds: Set<Int> = setOf(KIND_RUMOR)): Rumor? {
        return try {
            // Oversized wraps are refused before decrypting.
            if (ev.kind != KIND_WRAP || ev.content.length > 128000) return null
            // The conversation key is symmetric, so our secret with the wrap's pubkey gives the
            // sender's ephemeral key.
            val wk = Nip44.deriveConversationKey(mySecret, ev.pubkey) ?: return null
            val sealText = Nip44.decrypt(ev.content, wk) ?: return null
            val seal = parseEvent(sealText) ?: return null
            // The verified seal signature is what ties the message to seal.pubkey.
            if (seal.kind != KIND_SEAL || !Nostr.verify(seal)) return null
            val sk = Nip44.deriveConversationKey(mySecret, seal.pubkey) ?: return null
            val rumorText = Nip44.decrypt(seal.content, sk) ?: return null
            val r = parseRumor(rumorText) ?: return null
            // The rumor must be from whoever sealed it — no splicing someone else's rumor.
            when {
                !kinds.contains(r.kind) -> null
                r.pubkey != seal.pubkey -> null
                // The id is the rumor's only integrity — it is generated, never signed.
                sha256Hex(Nostr.serializeForId(r.pubkey, r.createdAt, r.kind, r.tags, r.content)) != r.id -> null
                else -> r
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The same checks as [unwrap], with the decryption supplied by the caller as
     * (ciphertext, peer pubkey) -> plaintext.
     */
    fun unwrapVia(
        ev: NostrEvent, decrypt: (String, String) -> String?, kinds: Set<Int> = setOf(KIND_RUMOR),
    ): Rumor? {
        return try {
            if (ev.kind != KIND_WRAP || ev.content.length > 128000) return null
            // The first call decrypts with the wrap's pubkey. The second call uses the seal's pubkey.
            val sealText = decrypt(ev.content, ev.pubkey) ?: return null
            val seal = parseEvent(sealText) ?: return null
            if (seal.kind != KIND_SEAL || !Nostr.verify(seal)) return null
            val rumorText = decrypt(seal.content, seal.pubkey) ?: return null
            val r = parseRumor(rumorText) ?: return null
            when {
                !kinds.contains(r.kind) -> null
                r.pubkey != seal.pubkey -> null
                sha256Hex(Nostr.serializeForId(r.pubkey, r.createdAt, r.kind, r.tags, r.content)) != r.id -> null
                else -> r
            }
        } catch (_: Throwable) {
            null
        }
    }

    // --- (de)serialization of the inner events -------------------------------

    private fun tagsJson(tags: List<List<String>>) =
        buildJsonArray { for (t in tags) add(JsonArray(t.map { JsonPrimitive(it) })) }

    /**
     * No sig field, because rumors are never signed. The field names match what parseRumor reads.
     */
    private fun rumorJson(r: Rumor): String = buildJsonObject {
        put("id", r.id)
        put("pubkey", r.pubkey)
        put("created_at", r.createdAt)
        put("kind", r.kind)
        put("tags", tagsJson(r.tags))
        put("content", r.content)
    }.toString()

    fun eventJson(e: NostrEvent): String = buildJsonObject {
        put("id", e.id)
        put("pubkey", e.pubkey)
        put("created_at", e.created_at)
        put("kind", e.kind)
        put("tags", tagsJson(e.tags))
        put("content", e.content)
        put("sig", e.sig)
    }.toString()

    /**
     * A missing tags field or a non-primitive tag element throws, and the enclosing try turns that
     * into null.
     */
    private fun tagsOf(o: JsonObject) =
        o["tags"]!!.jsonArray.map { a -> a.jsonArray.map { it.jsonPrimitive.content } }

    fun parseEvent(s: String): NostrEvent? = try {
        Json.parseToJsonElement(s).jsonObject.let {
            NostrEvent(
                id = it["id"]!!.jsonPrimitive.content,
                pubkey = it["pubkey"]!!.jsonPrimitive.content,
                created_at = it["created_at"]!!.jsonPrimitive.long,
                kind = it["kind"]!!.jsonPrimitive.int,
                tags = tagsOf(it),
                content = it["content"]!!.jsonPrimitive.content,
                sig = it["sig"]!!.jsonPrimitive.content,
            )
        }
    } catch (_: Throwable) { null }

    private fun parseRumor(s: String): Rumor? = try {
        Json.parseToJsonElement(s).jsonObject.let {
            Rumor(
                id = it["id"]!!.jsonPrimitive.content,
                pubkey = it["pubkey"]!!.jsonPrimitive.content,
                createdAt = it["created_at"]!!.jsonPrimitive.long,
                kind = it["kind"]!!.jsonPrimitive.int,
                tags = tagsOf(it),
                content = it["content"]!!.jsonPrimitive.content,
            )
        }
    } catch (_: Throwable) { null }

    private fun random(n: Int) = ByteArray(n).also { rng.nextBytes(it) }
}
