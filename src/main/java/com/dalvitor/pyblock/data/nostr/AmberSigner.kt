package com.dalvitor.pyblock.data.nostr

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dalvitor.pyblock.data.util.Bech32
import org.json.JSONArray
import org.json.JSONObject

/**
 * NIP-55 Android Signer Application (Amber et al).
 *
 * Events are signed and NIP-44 payloads decrypted by the external signer over IPC.
 *
 * The background path goes through the signer's ContentProvider ([Transport]); when the
 * provider is inaccessible or denies the query the caller can fall back to the interactive
 * Activity via `nostrsigner:` intents — see [AmberBridge].
 */
object AmberSigner {
    const val PACKAGE = "com.greenart7c3.nostrsigner"
    const val GITHUB = "https://github.com/greenart7c3/Amber/releases"
    const val PLAY = "https://play.google.com/store/apps/details?id=com.greenart7c3.nostrsigner"

    /** Kinds the signer is asked to pre-approve via get_public_key. */
    val SIGNED_KINDS = listOf(42, 7, 0, 30078, 27235)

    /**
     * IPC transport to the NIP-55 ContentProvider (`content://<signerPackage>.<method>`), kept
     * abstract so that other implementations can be injected.
     */
    interface Transport {
        /**
         * Queries the signer's ContentProvider. Returns null when nothing usable comes back, or a
         * map containing `rejected` when the signer refused the operation.
         */
        fun query(ctx: Context, signerPackage: String, method: String, args: Array<String>): Map<String, String>?
    }

    /** Whether any installed app handles the nostrsigner: intent. */
    fun installed(ctx: Context): Boolean = runCatching {
        // Any failure of the lookup is reported as not installed.
        ctx.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:")), 0,
        ).isNotEmpty()
    }.getOrDefault(false)

    /** Accept the npub or the 64-character HEX from Amber. `null` on inconsistent format. */
    fun parsePublicKey(result: String?): String? = when {
        result == null -> null
        // The npub form must decode with hrp "npub" and a 32-byte payload, and is returned as
        // lowercase hex like the plain form.
        result.trim().startsWith("npub1", ignoreCase = true) ->
            Bech32.decode(result.trim())?.let { (hrp, data) ->
                if (hrp == "npub" && data.size == 32) hexStr(data) else null
            }
        // The plain form is 64 hex characters after trim and lowercase, so uppercase input is
        // accepted and normalized.
        result.trim().lowercase().let { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } } ->
            result.trim().lowercase()
        else -> null
    }

    /**
     * Reassemble the signed event from the signer's answer. A full signed event JSON in
     * `eventJson` is used as is; otherwise `signature` (128 hex characters, a detached schnorr
     * signature) is combined with our UnsignedEvent fields to build the event.
     *
     * Validations vs the UnsignedEvent we sent:
     *  - kind/created_at/tags/content/pubkey match the expected values.
     *  - Returned ID matches the one we computed.
     *  - The signature passes `Nostr.verify()`.
     */
    fun assemble(t: UnsignedEvent, signature: String?, eventJson: String?): NostrEvent? {
        // Prefer the full event when the signer returned one; it must still match what we sent.
        val echoed = eventJson?.let { GiftWrap.parseEvent(it) }
        val signed = echoed ?: run {
            // Only the length is checked here (128 chars, a 64-byte signature). Whether the
            // characters are valid hex is left to Nostr.verify.
            val sig = signature?.trim()?.lowercase()?.takeIf { it.length == 128 } ?: return null
            NostrEvent(t.id, t.pubkey, t.createdAt, t.kind, t.tags, t.content, sig)
        }
        // An echoed event is held to the same checks as one built locally, so a full event that
        // differs from what was sent is rejected.
        return if (signed.pubkey == t.pubkey && signed.kind == t.kind &&
            signed.created_at == t.createdAt && signed.content == t.content && signed.tags == t.tags &&
            signed.id.lowercase() == t.id && Nostr.verify(signed)
        ) signed else null
    }

    private fun npubOf(hex: String): String = Nostr.npub(hex)

    /**
     * Signs through the signer's ContentProvider without launching any Activity.
     *
     * Returns null when the signer does not answer or rejects the operation: the caller can then
     * fall back to the interactive activity.
     */
    fun signInBackground(ctx: Context, signerPackage: String, t: UnsignedEvent): NostrEvent? =
        fromAnswer(
            t,
            transport.query(
                ctx, signerPackage, method = "SIGN_EVENT",
                // [0]=unsigned event JSON, [1]=empty, [2]=npub bech32 of the user
                args = arrayOf(t.json(), "", npubOf(t.pubkey)),
            ),
        )

    /** Builds the signed event from a provider answer; null when missing or rejected. */
    fun fromAnswer(t: UnsignedEvent, r: Map<String, String>?): NostrEvent? {
        // A rejection wins even if other columns came back, and leads to null like a missing
        // answer so the caller can fall back.
        if (r == null || r.containsKey("rejected")) return null
        // "result" is preferred over "signature" as the detached signature, and "event" is passed
        // as the full event.
        return assemble(t, r["result"] ?: r["signature"], r["event"])
    }

    fun nip44DecryptInBackground(ctx: Context, signerPackage: String,
        identity: String, ciphertext: String, peer: String): String? {
        val r = transport.query(
            ctx, signerPackage, method = "NIP44_DECRYPT",
            args = arrayOf(ciphertext, peer, npubOf(identity)),
        ) ?: return null
        // A refusal is reported as null, the same as no answer.
        if (r.containsKey("rejected")) return null
        return r["result"]
    }

    /** get_public_key intent that also requests the permissions for [SIGNED_KINDS] and nip44_decrypt. */
    fun publicKeyIntent(): Intent {
        val perms = JSONArray()
        for (k in SIGNED_KINDS)
            // This adds one sign_event entry per kind, then one nip44_decrypt entry, which makes
            // six entries for the five kinds.
            perms.put(JSONObject().put("type", "sign_event").put("kind", k))
        perms.put(JSONObject().put("type", "nip44_decrypt"))
        return Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:")).apply {
            putExtra("type", "get_public_key")
            putExtra("permissions", perms.toString())
        }
    }

    // ---- Injectable transport ----
    @Volatile var transport: Transport = ProviderTransport

    // ---- Default implementation via content:// provider (NIP-55) ----
    object ProviderTransport : Transport {
        override fun query(ctx: Context, signerPackage: String,
            method: String, args: Array<String>): Map<String, String>? =
            runCatching {
                val uri = Uri.parse("content://$signerPackage.$method")
                // A null cursor, or any exception caught by runCatching, ends as null.
                val cursor = ctx.contentResolver.query(uri, args, null, null, null) ?: return@runCatching null
                cursor.use { c ->
                    if (c.getColumnIndex("rejected") >= 0) return@runCatching mapOf("rejected" to "1")
                    if (!c.moveToFirst()) return@runCatching null
                    val map = HashMap<String, String>()
                    for (name in listOf("result", "event", "signature")) {
                        val i = c.getColumnIndex(name)
                        if (i >= 0) c.getString(i)?.let { map[name] = it }
                    }
                    // A row with none of the known columns is treated as no answer.
                    map.takeIf { it.isNotEmpty() }
                }
            }.getOrNull()
    }

    /** Intent to be started by the UI host (see AmberBridge). */
    fun signIntent(signerPackage: String, t: UnsignedEvent): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:" + t.json())).apply {
            // This restricts resolution to signerPackage. Without it, any app handling
            // nostrsigner: could receive the event.
            setPackage(signerPackage)
            putExtra("type", "sign_event")
            putExtra("id", t.id)
            putExtra("current_user", npubOf(t.pubkey))
        }

    /** Interactive sign through the signer's Activity, launched via [AmberBridge]. */
    suspend fun signInteractive(signerPackage: String, t: UnsignedEvent): NostrEvent? {
        // A null result here means no UI host is registered or the answer timed out.
        val res = AmberBridge.launch(signIntent(signerPackage, t)) ?: return null
        return assemble(t, res.getStringExtra("result") ?: res.getStringExtra("signature"), res.getStringExtra("event"))
    }
}
