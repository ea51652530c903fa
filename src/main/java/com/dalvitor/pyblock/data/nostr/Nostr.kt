package com.dalvitor.pyblock.data.nostr

import android.content.Context
import android.content.SharedPreferences
import com.dalvitor.pyblock.data.store.SecurePrefs
import com.dalvitor.pyblock.data.util.Bech32
import fr.acinq.secp256k1.Secp256k1
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Lowercase hex of [b]. */
internal fun hexStr(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

/** Bytes of an even-length hex string; throws on anything else. */
internal fun hexBytes(s: String): ByteArray {
    require(s.length % 2 == 0)
    return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

/**
 * The chat identity and its signing: BIP-340 Schnorr over secp256k1 (secp256k1-kmp), NIP-01 event
 * ids, NIP-19 `npub`/`nsec` (through [Bech32]).
 *
 * The identity is one of three: a key the app generated (APP), a key the user imported (IMPORTED),
 * or an external NIP-55 signer (AMBER). [secretKey] is the key DMs are sealed and opened with: the
 * identity's own key for APP and IMPORTED, and for AMBER a local DM key bound to the signer's
 * identity by a [DmKeyAttestation]. Keys replaced by a switch are archived so old DMs still open
 * ([allSecretKeys]) until the user forgets them.
 */
object Nostr {
    /** Where the identity's key lives. */
    enum class IdentitySource { APP, IMPORTED, AMBER }

    /** The active identity: its public key and where its key lives. */
    data class Identity(val pubkey: String, val source: IdentitySource)

    private val _identity = MutableStateFlow<Identity?>(null)

    /** The active identity; null until it is first read ([prewarm], [secretKey], [pubkeyHex]). */
    val identity: StateFlow<Identity?> = _identity

    /** The community room (kind-40 channel id). */
    val channelId: String = RoomConfig.community

    /** The members' lounge room. */
    val whaleChannelId: String = RoomConfig.lounge

    private val rng = SecureRandom()

    private fun prefs(ctx: Context): SharedPreferences =
        SecurePrefs.open(ctx.applicationContext, "pyblock_nostr_id_enc", "pyblock_nostr_id")

    private fun plain(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("pyblock_nostr_settings", Context.MODE_PRIVATE)

    // ── keys and the active identity ────────────────────────────────────────────

    private fun source(p: SharedPreferences): IdentitySource =
        runCatching { IdentitySource.valueOf(p.getString("source", null) ?: "APP") }.getOrDefault(IdentitySource.APP)

    private fun slotOf(src: IdentitySource) = when (src) {
        IdentitySource.APP -> "app"
        IdentitySource.IMPORTED -> "imported"
        IdentitySource.AMBER -> "amber_dm"
    }

    /** The DM/signing secret of the active identity; an APP identity gets a fresh key on first use. */
    @Synchronized
    fun secretKey(ctx: Context): ByteArray {
        secretKeyIfExists(ctx)?.let { return it }
        val p = prefs(ctx)
        val src = source(p)
        // Only the app's own key may be made here; the other slots are filled by a switch.
        check(src == IdentitySource.APP) { "no key for $src" }
        val sk = newSecret()
        p.edit().putString("app", hexStr(sk)).putString("source", src.name).commit()
        publish(ctx)
        return sk
    }

    /** The active secret, or null when none was made yet. */
    @Synchronized
    fun secretKeyIfExists(ctx: Context): ByteArray? {
        val p = prefs(ctx)
        val hex = p.getString(slotOf(source(p)), null) ?: return null
        return runCatching { hexBytes(hex) }.getOrNull()?.takeIf { Secp256k1.secKeyVerify(it) }
    }

    /** The identity's public key (hex): the signer's key under AMBER, else that of [secretKey]. */
    fun pubkeyHex(ctx: Context): String {
        val p = prefs(ctx)
        if (source(p) == IdentitySource.AMBER) return p.getString("amber_pub", null) ?: error("no signer key")
        return xOnlyHex(secretKey(ctx))
    }

    /** Loads the identity (and the signing library) ahead of first use. */
    fun prewarm(ctx: Context) {
        if (prefs(ctx).getString("source", null) != IdentitySource.AMBER.name) secretKey(ctx)
        publish(ctx)
    }

    private fun publish(ctx: Context) {
        val p = prefs(ctx)
        val src = source(p)
        val pub = runCatching {
            if (src == IdentitySource.AMBER) p.getString("amber_pub", null)
            else p.getString(slotOf(src), null)?.let { xOnlyHex(hexBytes(it)) }
        }.getOrNull()
        _identity.value = pub?.let { Identity(it, src) }
    }

    /** The NIP-55 signer package the AMBER identity signs through, or null. */
    internal fun amberPackage(ctx: Context): String? = prefs(ctx).takeIf { source(it) == IdentitySource.AMBER }
        ?.getString("amber_pkg", null)

    private fun newSecret(): ByteArray {
        val sk = ByteArray(32)
        // Retries until the bytes are a valid scalar (non-zero, below the group order).
        do rng.nextBytes(sk) while (!Secp256k1.secKeyVerify(sk))
        return sk
    }

    /** Moves the active non-app secret into the archive (the app key keeps its own slot). */
    private fun archiveActive(p: SharedPreferences, e: SharedPreferences.Editor) {
        val src = source(p)
        if (src == IdentitySource.APP) return
        val hex = p.getString(slotOf(src), null) ?: return
        val list = archived(p)
        if (hex !in list) e.putString("archived", (list + hex).joinToString(","))
        e.remove(slotOf(src))
    }

    private fun archived(p: SharedPreferences): List<String> =
        (p.getString("archived", "") ?: "").split(',').filter { it.length == 64 }

    /** Switch to an imported key. The DM store is told first, and the key it replaces is archived. */
    @Synchronized
    fun importIdentity(ctx: Context, key: ByteArray) {
        require(key.size == 32 && Secp256k1.secKeyVerify(key)) { "not a key" }
        DmFs.identityChanging(ctx)
        val p = prefs(ctx)
        val e = p.edit()
        archiveActive(p, e)
        check(e.putString("imported", hexStr(key)).putString("source", IdentitySource.IMPORTED.name).commit())
        publish(ctx)
    }

    /**
     * Switch to an external signer holding [publicKey] (package [pkg]). Returns a fresh local DM
     * key for the caller to attest ([DmKeyAttestation.tags]) and then zero.
     */
    @Synchronized
    fun useAmber(ctx: Context, publicKey: String, pkg: String): ByteArray {
        require(publicKey.length == 64)
        DmFs.identityChanging(ctx)
        val p = prefs(ctx)
        val e = p.edit()
        archiveActive(p, e)
        val dm = newSecret()
        check(e.putString("amber_pub", publicKey).putString("amber_pkg", pkg).putString("amber_dm", hexStr(dm))
            .remove("amber_att").putString("source", IdentitySource.AMBER.name).commit())
        publish(ctx)
        return dm.copyOf()
    }

    /** Stores the signer-signed release binding the local DM key to the AMBER identity. */
    fun setAmberAttestation(ctx: Context, ev: NostrEvent) {
        prefs(ctx).edit().putString("amber_att", GiftWrap.eventJson(ev)).commit()
    }

    /** The stored AMBER key release, or null. */
    internal fun amberAttestation(ctx: Context): NostrEvent? =
        prefs(ctx).getString("amber_att", null)?.let { GiftWrap.parseEvent(it) }

    /** Leave the signer for the app's own key; the signer's DM key is archived. */
    @Synchronized
    fun leaveAmber(ctx: Context) {
        val p = prefs(ctx)
        check(source(p) == IdentitySource.AMBER)
        backToApp(ctx, p)
    }

    /** Back from an imported key to the app's own key; the imported key is archived. */
    @Synchronized
    fun useAppIdentity(ctx: Context) {
        val p = prefs(ctx)
        check(source(p) != IdentitySource.APP)
        backToApp(ctx, p)
    }

    private fun backToApp(ctx: Context, p: SharedPreferences) {
        DmFs.identityChanging(ctx)
        val e = p.edit()
        archiveActive(p, e)
        check(e.remove("amber_pub").remove("amber_pkg").remove("amber_att")
            .putString("source", IdentitySource.APP.name).commit())
        publish(ctx)
    }

    /** Every secret DMs may be addressed to: the active one first, then the app key and the archive. */
    fun allSecretKeys(ctx: Context): List<ByteArray> {
        val p = prefs(ctx)
        val hexes = listOfNotNull(secretKeyIfExists(ctx)?.let(::hexStr), p.getString("app", null)) + archived(p)
        return hexes.distinct().mapNotNull { runCatching { hexBytes(it) }.getOrNull() }
    }

    fun archivedKeyCount(ctx: Context): Int = archived(prefs(ctx)).size

    fun forgetArchivedKeys(ctx: Context) {
        prefs(ctx).edit().remove("archived").commit()
    }

    /** Drops every key and identity setting (part of the chat shred). */
    fun wipeIdentity(ctx: Context) {
        prefs(ctx).edit().clear().commit()
        plain(ctx).edit().clear().commit()
        _identity.value = null
    }

    // ── profile settings ────────────────────────────────────────────────────────

    /** Name published in our profile (kind 0). */
    fun setDisplayName(ctx: Context, name: String) {
        plain(ctx).edit().putString("name", NameRules.sanitize(name)).apply()
    }

    internal fun displayName(ctx: Context): String? = plain(ctx).getString("name", null)?.takeIf { it.isNotEmpty() }

    /** Whether our app profile is published over the one stored with an imported or signer key. */
    fun profileOverwrite(ctx: Context): Boolean = plain(ctx).getBoolean("overwrite", false)

    fun setProfileOverwrite(ctx: Context, on: Boolean) {
        plain(ctx).edit().putBoolean("overwrite", on).apply()
    }

    /** Whether a payment sent to a chat contact is told in that chat (hello + receipt). */
    fun shareReceiveInChat(ctx: Context): Boolean = plain(ctx).getBoolean("share_receive_in_chat", true)

    // ── NIP-19 ──────────────────────────────────────────────────────────────────

    fun npub(hex: String): String = Bech32.encode("npub", hexBytes(hex).also { require(it.size == 32) })

    /** A secret from `nsec1…` or 64 hex characters; null when it is neither or not a valid key. */
    fun parseSecret(text: String): ByteArray? {
        val t = text.trim()
        val key = if (t.startsWith("nsec1", ignoreCase = true)) {
            Bech32.decode(t.lowercase())?.takeIf { it.first == "nsec" }?.second
        } else {
            runCatching { hexBytes(t) }.getOrNull()
        }
        return key?.takeIf { it.size == 32 && Secp256k1.secKeyVerify(it) }
    }

    // ── keys, ids and signatures ────────────────────────────────────────────────

    /** The BIP-340 x-only public key (hex) of [secret]. */
    fun xOnlyHex(secret: ByteArray): String =
        hexStr(Secp256k1.pubKeyCompress(Secp256k1.pubkeyCreate(secret)).copyOfRange(1, 33))

    /** Same as [xOnlyHex]: the nostr public key of [secret]. */
    fun pubkeyOf(secret: ByteArray): String = xOnlyHex(secret)

    /** The NIP-01 id preimage `[0,pubkey,created_at,kind,tags,content]`. */
    fun serializeForId(pubkey: String, createdAt: Long, kind: Int, tags: List<List<String>>, content: String): String =
        NostrPow.serialize(pubkey, createdAt, kind, tags, content)

    /** The NIP-01 event id: SHA-256 of [serializeForId], lowercase hex. */
    fun eventId(pubkey: String, createdAt: Long, kind: Int, tags: List<List<String>>, content: String): String =
        hexStr(MessageDigest.getInstance("SHA-256").digest(
            serializeForId(pubkey, createdAt, kind, tags, content).toByteArray(Charsets.UTF_8)))

    /** BIP-340 signature (hex) of the 32-byte [msg] by [secret]. */
    fun schnorrSign(msg: ByteArray, secret: ByteArray): String {
        val aux = ByteArray(32).also { rng.nextBytes(it) }
        return hexStr(Secp256k1.signSchnorr(msg, secret, aux))
    }

    /** Whether [sigHex] is [pubHex]'s BIP-340 signature of [msg]; malformed input is false. */
    fun schnorrVerify(sigHex: String, msg: ByteArray, pubHex: String): Boolean = runCatching {
        Secp256k1.verifySchnorr(hexBytes(sigHex), msg, hexBytes(pubHex))
    }.getOrDefault(false)

    /** Signs an event with [secret]. */
    fun signWith(secret: ByteArray, kind: Int, tags: List<List<String>>, content: String, createdAt: Long): NostrEvent {
        val pub = xOnlyHex(secret)
        val id = eventId(pub, createdAt, kind, tags, content)
        return NostrEvent(id, pub, createdAt, kind, tags, content, schnorrSign(hexBytes(id), secret))
    }

    /**
     * Signs a public event as the identity: locally, or through the signer (in the background,
     * then, when [interactive], through its activity). Null when the signer did not sign.
     */
    suspend fun signPublic(
        ctx: Context, kind: Int, content: String, tags: List<List<String>>, createdAt: Long, interactive: Boolean,
    ): NostrEvent? {
        val pkg = amberPackage(ctx) ?: return signWith(secretKey(ctx), kind, tags, content, createdAt)
        val t = UnsignedEvent(pubkeyHex(ctx), createdAt, kind, tags, content)
        return AmberSigner.signInBackground(ctx, pkg, t)
            ?: if (interactive) AmberSigner.signInteractive(pkg, t) else null
    }

    /** True when the id is the hash of the event's fields and the signature is the author's. */
    fun verify(ev: NostrEvent): Boolean = runCatching {
        ev.id.length == 64 && eventId(ev.pubkey, ev.created_at, ev.kind, ev.tags, ev.content) == ev.id.lowercase() &&
            schnorrVerify(ev.sig, hexBytes(ev.id), ev.pubkey)
    }.getOrDefault(false)

    /** The same check as [verify]. */
    fun verifyEvent(ev: NostrEvent): Boolean = verify(ev)
}
