package com.dalvitor.pyblock.data.perks

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves NIP-05 names to hex pubkeys via the `.well-known/nostr.json` endpoints from
 * [Perks.nip05Urls], caching answers for a few hours.
 */
object Nip05Resolver {

    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private const val TTL = 6 * 60 * 60 * 1000L

    /**
     * A null pubkey is a definitive "not found", so misses are cached as well as hits.
     */
    private data class Entry(val pubkey: String?, val at: Long)

    private val cache = ConcurrentHashMap<String, Entry>()

    private val http = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Hex pubkey for a NIP-05 name, or null if unresolvable. Runs on the IO dispatcher. */
    suspend fun pubkey(name: String): String? = withContext(Dispatchers.IO) {
        /**
         * A fresh entry, including a cached null, returns without any network call.
         */
        cache[name]?.let { if (System.currentTimeMillis() - it.at < TTL) return@withContext it.pubkey }
        var result: String? = null
        var answered = false
        for (url in Perks.nip05Urls(name)) {
            val body = runCatching {
                val req = Request.Builder().url(url).header("Cache-Control", "no-cache").build()
                // Non-2xx responses, missing bodies and exceptions all give null and move on to
                // the next URL.
                http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
            }.getOrNull() ?: continue
            result = namesEntry(body, name)
            answered = true
            break   // a 200 is definitive, even {"names":{}} (a real "not found"): stop probing
        }
        // Nothing answered: don't cache, so the next call probes again
        if (!answered) return@withContext null
        /**
         * Only reached after some endpoint answered.
         */
        cache[name] = Entry(result, System.currentTimeMillis())
        result
    }

    /** Validates `names[name]` as a 64-hex pubkey; null otherwise. Pure. */
    fun namesEntry(body: String, name: String): String? {
        val pubkey = runCatching {
            (Json.parseToJsonElement(body).jsonObject["names"]?.jsonObject?.get(name) as? JsonPrimitive)
                ?.content
        }.getOrNull()?.lowercase()
        // Lowercased before the check, so uppercase hex is accepted and returned in lowercase.
        return pubkey.takeIf { it != null && it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
    }
}
