package com.dalvitor.pyblock.data.nostr

import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale

/**
 * A key release binds an identity (the event author, who signs the event) to a DM key (which signs
 * the proof over H). Both signatures are needed for a binding.
 */
object DmKeyAttestation {

    const val KIND = 30078
    const val D_TAG = "pyblock-dm-key"

    /** Lifetime of a key release and the renewal interval, in seconds. */
    const val TTL_S = 365L * 24 * 60 * 60
    /**
     * 30 days is 2,592,000 s, against a TTL_S of 31,536,000 s.
     */
    const val RENEW_S = 30L * 24 * 60 * 60

    const val DM_PREFIX = "pyblock:dmkey?ev="

    private fun sha256(s: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))

    /** `H` = sha256("pyblock-dm-key|" + identityHex), identity lowercased.
     *  Schnorr signs this directly. */
    fun proofMessage(identity: String): ByteArray =
        sha256("$D_TAG|${identity.lowercase(Locale.ROOT)}")

    /** The `proof` tag value: Schnorr sig by the DM key over H, hex. */
    fun proof(dmSecret: ByteArray, identity: String): String =
        Nostr.schnorrSign(proofMessage(identity), dmSecret)

    /** Build the tags:
     *  [d, p(DM pub), purpose=dm, expiration(abs s), proof]. */
    fun tags(identity: String, dmSecret: ByteArray, now: Long): List<List<String>> =
        listOf(
            listOf("d", D_TAG),
            listOf("p", Nostr.pubkeyOf(dmSecret)),
            listOf("purpose", "dm"),
            listOf("expiration", (now + TTL_S).toString()),
            listOf("proof", proof(dmSecret, identity)),
        )

    /**
     * Accepts only lowercase 64-char hex, so uppercase keys are rejected.
     */
    private fun hex64(s: String?) =
        s != null && s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }

    fun release(dmSecret: ByteArray, now: Long): NostrEvent? = runCatching {
        // The identity and the DM key are the same key here, so the resulting binding has identity
        // == dmKey.
        val identity = Nostr.pubkeyOf(dmSecret)
        val ev = Nostr.signWith(
            dmSecret, KIND, tags(identity, dmSecret, now), "", now)
        // Self-check before returning. A failed check or any thrown error yields null, never an
        // unverifiable event.
        if (verify(ev, now) == null) null else ev
    }.getOrNull()

    data class Binding(
        val identity: String,   // the event author
        val dmKey: String,      // the DM public key bound to this identity
        val expiresAt: Long,
        val createdAt: Long,
    )

    /** Verify a kind-30078 key-release and return the binding it proves, or null for
     *  anything not exactly a well-formed, validly signed proof. */
    fun verify(ev: NostrEvent, now: Long): Binding? {
        if (ev.kind != KIND || ev.content.isNotEmpty()) return null
        if (tag(ev, "d") != D_TAG || tag(ev, "purpose") != "dm") return null
        val identity = ev.pubkey
        val dmKey = tag(ev, "p")
        if (!hex64(identity) || !hex64(dmKey)) return null
        val exp = tag(ev, "expiration")?.toLongOrNull() ?: return null
        if (exp <= now) return null                       // expired
        // Allows up to 900 s (15 min) of clock skew into the future.
        if (ev.created_at > now + 900) return null        // not future-dated
        if (!Nostr.verify(ev)) return null            // outer sig + hash by the identity
        val proofHex = tag(ev, "proof") ?: return null
        // The proof ties the DM key's consent to this identity. dmKey is non-null because hex64
        // rejected null above.
        if (!Nostr.schnorrVerify(proofHex, proofMessage(identity), dmKey!!)) return null
        return Binding(identity, dmKey, exp, ev.created_at)
    }

    /**
     * The first matching tag wins, later duplicates are ignored, and tags with fewer than two
     * entries are skipped.
     */
    private fun tag(ev: NostrEvent, name: String): String? =
        ev.tags.firstOrNull { it.size >= 2 && it[0] == name }?.get(1)

    /** Parse a `pyblock:dmkey?ev=<url-encoded event json>` DM into the embedded
     *  kind-30078; the caller must [verify] it. */
    fun fromDM(text: String): NostrEvent? {
        if (!text.startsWith(DM_PREFIX)) return null
        val json = runCatching {
            // Malformed percent-encoding throws and yields null. '+' decodes to a space.
            URLDecoder.decode(text.removePrefix(DM_PREFIX), "UTF-8")
        }.getOrNull() ?: return null
        return GiftWrap.parseEvent(json)
    }
}
