/*
 * Turns chat text into cached link previews. A URL is picked from the text, posted as JSON to the
 * endpoint through ChatMediaRepo, and the reply is checked and turned into a Preview. get checks
 * the success cache, then a global back-off window, then a per-URL failure expiry, before it
 * fetches. The pending set lets one caller fetch a given URL while other callers poll the cache.
 * The Mutex guards none and the claim step, and ok is guarded by its own monitor.
 */
package com.dalvitor.pyblock.data.net

import com.dalvitor.pyblock.data.nostr.ChatMedia
import java.net.URI
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Fetches link previews (title, host, optional image) from the app's
 * link-preview endpoint and caches successes and failures in memory.
 */
object LinkPreviewRepo {
    data class Preview(val title: String, val host: String, val imageUrl: String?)

    const val PATH = "/api/app/link_preview.php"

    private const val MAX_URL = 2000
    /**
     * Used when a 200 reply cannot be parsed into a preview.
     */
    private const val NEG_MS  = 30 * 60_000L
    /**
     * Used when the endpoint answers 404 or 501.
     */
    private const val DOWN_MS = 30 * 60_000L

    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Mutex()

    // Access-ordered LRU cache of successful previews, capped at 300 entries.
    private val ok = object : LinkedHashMap<String, Preview>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Preview>?): Boolean = size > 300
    }

    /**
     * Maps a URL to the epoch-millisecond time its failure expires; entries are overwritten, never
     * removed.
     */
    private val none = HashMap<String, Long>()
    /**
     * Synchronized because the polling loop in get reads it without holding the lock.
     */
    private val pending = Collections.synchronizedSet(HashSet<String>())
    @Volatile private var downUntil: Long = 0

    // Returns the first HTTPS URL in the text, skipping "/chat/" links on
    // hosts from ChatMedia's allowlist.
    fun firstHttpsUrl(text: String): String? {
        val m = Regex("""https://[^\s<>"'`\[\]()]+""", RegexOption.IGNORE_CASE).find(text) ?: return null
        val url = m.value.trimEnd('.', ',', ';', ':', '!', '?', '*', '_', '~')
        if (url.length > MAX_URL) return null
        val u = runCatching { URI(url) }.getOrNull() ?: return null
        if (u.scheme?.lowercase(Locale.ROOT) != "https" || u.host.isNullOrEmpty()) return null
        if (u.host.lowercase(Locale.ROOT) in ChatMedia.allowedHosts && (u.path ?: "").contains("/chat/")) return null
        return url
    }

    fun parse(body: String, url: String): Preview? {
        val o = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
        // Whitespace runs collapse to single spaces and the title is cut to 160 characters; a
        // blank title rejects the whole preview.
        val title = o["title"]?.jsonPrimitive?.contentOrNull?.trim()
            ?.replace(Regex("\\s+"), " ")
            ?.take(160)
            ?.takeIf { it.isNotEmpty() } ?: return null
        val host = runCatching { URI(url).host?.lowercase(Locale.ROOT)?.removePrefix("www.") }.getOrNull() ?: return null
        // A non-https or non-allowlisted image becomes null, and the preview is still returned.
        val img = o["image_url"]?.jsonPrimitive?.contentOrNull?.takeIf { raw ->
            runCatching {
                val u = URI(raw)
                u.scheme == "https" && (u.host?.lowercase(Locale.ROOT) in ChatMedia.allowedHosts)
            }.getOrDefault(false)
        }
        return Preview(title, host, img)
    }

    fun cached(url: String): Preview? = synchronized(ok) { ok[url] }

    suspend fun get(url: String): Preview? {
        cached(url)?.let { return it }
        val now = System.currentTimeMillis()
        if (now < downUntil) return null
        // Only the caller whose add succeeds gets true; a failure that has not expired makes the
        // return exit get itself.
        val claimed = lock.withLock {
            if ((none[url] ?: 0L) > now) return null
            pending.add(url)
        }
        if (claimed) {
            // Any exception from fetch becomes null.
            val p = runCatching { fetch(url) }.getOrDefault(null)
            lock.withLock { pending.remove(url) }
            return p
        }
        // Another caller is already fetching this URL; poll the cache for up to 20 s.
        repeat(80) {
            delay(250)
            cached(url)?.let { return it }
            // Once the fetcher has removed the URL, a final cache read decides the result; null
            // means it failed.
            if (url !in pending) return cached(url)
        }
        return null
    }

    private suspend fun fetch(url: String): Preview? {
        // The URL is JSON-encoded, so quotes and backslashes are escaped.
        val body = """{"url":${Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(url))}}"""
            .toByteArray(Charsets.UTF_8)
        val (code, bytes) = ChatMediaRepo.linkPreviewCall(PATH, body) ?: return null
        val now = System.currentTimeMillis()
        // This pauses fetching for every URL, not just this one.
        if (code == 404 || code == 501) {
            downUntil = now + DOWN_MS
            return null
        }
        if (code != 200 || bytes == null) {
            // Other codes or a missing body suppress only this URL, for 5 minutes.
            lock.withLock { none[url] = now + 5 * 60_000L }
            return null
        }
        val p = parse(bytes, url)
        if (p != null) synchronized(ok) { ok[url] = p } else lock.withLock { none[url] = now + NEG_MS }
        return p
    }
}
