package com.dalvitor.pyblock.data.net

import android.content.Context
import com.dalvitor.pyblock.data.nostr.Nostr
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The push server on the app's backend: registers this device's UnifiedPush endpoint together
 * with its chat identity, proven by an HTTP-auth event (kind 27235) the identity signs in the
 * background. The server links that identity's Lounge access to the device and says which key it
 * linked; that answer is kept, so the settings can tell whether an Amber identity is linked.
 */
object PushRepo {
    const val PATH = "/api/app/push_register.php"
    private const val PREFS = "pyblock.push"
    private const val KEY_ENDPOINT = "endpoint"
    private const val KEY_LINKED = "linked_pubkey"

    @Serializable
    private data class Registered(val ok: Boolean = false, @SerialName("linked_pubkey") val linkedPubkey: String? = null)

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Registers [endpoint] for this device's identity; true when the server took it. */
    suspend fun registerEndpoint(ctx: Context, endpoint: String): Boolean {
        val pubkey = runCatching { Nostr.pubkeyHex(ctx) }.getOrNull()
        val now = System.currentTimeMillis() / 1000
        val tags = listOf(listOf("u", ApiClient.url(PATH)), listOf("method", "POST"))
        // Background signing only: an Amber that can't sign unattended leaves the identity unlinked.
        val auth = pubkey?.let { runCatching { Nostr.signPublic(ctx, 27235, "", tags, now, false) }.getOrNull() }
        val body = buildJsonObject {
            put("endpoint", endpoint)
            put("pubkey", pubkey?.let { JsonPrimitive(it) } ?: JsonNull)
            put("auth", auth?.let { ev ->
                buildJsonObject {
                    put("id", ev.id); put("pubkey", ev.pubkey); put("created_at", ev.created_at); put("kind", ev.kind)
                    put("tags", buildJsonArray { ev.tags.forEach { t -> add(buildJsonArray { t.forEach { add(JsonPrimitive(it)) } }) } })
                    put("content", ev.content); put("sig", ev.sig)
                }
            } ?: JsonNull)
        }.toString().toByteArray()
        val (code, text) = ProRepo.signed("POST", PATH, body)
        if (code !in 200..299 || text == null) return false
        val r = runCatching { ApiClient.json.decodeFromString(Registered.serializer(), text) }.getOrNull() ?: return false
        if (!r.ok) return false
        prefs(ctx).edit().putString(KEY_ENDPOINT, endpoint).putString(KEY_LINKED, r.linkedPubkey).apply()
        return true
    }

    /** Whether the current identity is an Amber one and the push server linked Lounge access to it. */
    fun amberIdentityLinked(ctx: Context): Boolean {
        val id = Nostr.identity.value ?: return false
        if (id.source != Nostr.IdentitySource.AMBER) return false
        return prefs(ctx).getString(KEY_LINKED, null)?.equals(id.pubkey, ignoreCase = true) == true
    }
}
