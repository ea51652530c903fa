package com.dalvitor.pyblock.data.perks

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.net.ProRepo
import com.dalvitor.pyblock.data.store.AppStrings
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject

/** Handle calls to the perk API under /api/app/. */
object PerkApi {

    data class Result(val ok: Boolean, val error: String?)

    /** GET /api/app/handle.php?pubkey=: the @handle claimed for this pubkey, or null. */
    suspend fun myHandle(pubkey: String): String? {
        val (code, body) = ProRepo.perkCall("GET", "/api/app/handle.php?pubkey=$pubkey", null)
        /**
         * Any non-200 status or a missing body reads as no handle.
         */
        return if (code == 200 && body != null) parseMyHandle(body) else null
    }

    /** Pure: extracts the claimed handle name from a handle.php response, or null. */
    fun parseMyHandle(body: String): String? = runCatching {
        // Any parse failure gives null. So do a JSON null, a non-string, an empty name or the
        // literal text "null".
        val o = Json.parseToJsonElement(body).jsonObject
        // A missing or non-boolean "ok" counts as failure.
        if (o["ok"]?.jsonPrimitive?.booleanOrNull != true) return@runCatching null
        (o["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            .takeIf { !it.isNullOrEmpty() && it != "null" }
    }.getOrNull()

    /** POST /api/app/handle.php with the given action, name and pubkey. */
    suspend fun handle(action: String, name: String, pubkey: String): Result {
        val payload = org.json.JSONObject()
            .put("action", action).put("name", name).put("pubkey", pubkey)
            .toString().toByteArray(Charsets.UTF_8)
        val (code, body) = ProRepo.perkCall("POST", "/api/app/handle.php", payload)
        // Checked first so that a 429 always maps to "rate", which has its own message.
        if (code == 429) return Result(false, "rate")
        // A negative code is treated as no response at all.
        if (code < 0) return Result(false, "network")
        // A missing or unparsable body leaves ok false, and the error then comes from the status.
        val json = body?.let { runCatching { JSONObject(it) }.getOrNull() }
        val ok = json?.optBoolean("ok") == true
        // A server error string wins. Otherwise a non-200 status gives e.g. "http500", which
        // handleErrorText shows as the network message.
        val error = json?.optString("error")?.takeIf { it.isNotEmpty() }
            ?: if (code != 200) "http$code" else null
        return Result(ok, error)
    }

    /** Localized text for a handle error code from the API. */
    fun handleErrorText(code: String?): String = AppStrings.get(
        when (code) {
            "rate" -> R.string.perk_err_rate
            "tier" -> R.string.perk_err_tier
            "unlinked" -> R.string.perk_err_unlinked
            "taken" -> R.string.perk_err_taken
            "reserved" -> R.string.perk_err_reserved
            "invalid" -> R.string.perk_err_invalid
            else -> R.string.perk_err_network
        }
    )
}
