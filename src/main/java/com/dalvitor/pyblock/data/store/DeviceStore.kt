package com.dalvitor.pyblock.data.store

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * This device's credentials for signed requests: the id the backend gave it and the shared
 * secret requests are HMAC-signed with. Kept in [SecurePrefs]. A refresh asks the backend for a
 * new pair; the replaced ones are kept, since orders addressed to them are still fetched.
 */
object DeviceStore {

    /** Issues a new (device id, secret) pair: `{"ok":true,"device_id":…,"secret":"…"}`. */
    const val REGISTER_URL = "https://orders-host.example:8443/api/app/device_register.php"

    /** Replaced pairs kept for fetching, newest first. */
    private const val KEEP = 5

    private var prefs: SharedPreferences? = null

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Wire the encrypted store. Idempotent. */
    fun init(ctx: Context) {
        if (prefs == null) prefs = SecurePrefs.open(ctx, "pyblock_device_enc", "pyblock_device")
    }

    /**
     * The current (device id, secret); with none stored, or with [force], a new pair from the
     * backend. Null before [init] or when the backend gives none. Blocking: call off the main thread.
     */
    @Synchronized
    fun credentials(force: Boolean = false): Pair<Int, String>? {
        val p = prefs ?: return null
        val current = p.getString("cur", null)?.let(::decode)
        if (current != null && !force) return current
        val fresh = register() ?: return null
        val kept = if (current == null) previous() else (listOf(current) + previous()).distinct().take(KEEP)
        p.edit()
            .putString("cur", encode(fresh))
            .putString("prev", JSONArray(kept.map(::encode)).toString())
            .commit()
        return fresh
    }

    /** Pairs this device used before, newest first. */
    fun previous(): List<Pair<Int, String>> {
        val raw = prefs?.getString("prev", null) ?: return emptyList()
        return runCatching {
            JSONArray(raw).let { a -> (0 until a.length()).mapNotNull { decode(a.getString(it)) } }
        }.getOrDefault(emptyList())
    }

    private fun register(): Pair<Int, String>? = runCatching {
        val req = Request.Builder().url(REGISTER_URL)
            .post(JSONObject().put("platform", "android").toString().toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val o = JSONObject(resp.body?.string() ?: return null)
            val id = o.optInt("device_id", 0)
            val secret = o.optString("secret")
            if (!o.optBoolean("ok") || id <= 0 || secret.isEmpty()) null else id to secret
        }
    }.getOrNull()

    private fun encode(c: Pair<Int, String>) = "${c.first}:${c.second}"

    private fun decode(s: String): Pair<Int, String>? {
        val id = s.substringBefore(':').toIntOrNull() ?: return null
        val secret = s.substringAfter(':', "")
        return if (secret.isEmpty()) null else id to secret
    }
}
