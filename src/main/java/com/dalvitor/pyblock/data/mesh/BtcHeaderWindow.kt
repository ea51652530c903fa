package com.dalvitor.pyblock.data.mesh

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The Esplora block-body source for [BtcHeaders.windowAccept]. Holds the most recent
 * 144 BTC header bodies, fetched from the endpoints in [BASES] (the first endpoint that
 * answers usefully wins), plus cached epoch first-header times.
 *
 * The HTTP seam ([Fetch]) is injectable so the policy can be unit-tested
 * deterministically. A failed sync keeps the last adopted window.
 */
class BtcHeaderWindow(private val fetch: Fetch = HttpFetch()) {

    /** Minimal HTTP GET seam; null = this endpoint declined/unreachable. */
    interface Fetch {
        suspend fun get(base: String, path: String): String?
    } // suspend: HttpFetch runs the blocking GET on the IO dispatcher.

    /**
     * Real HTTP seam: the BLOCKING OkHttp call is moved onto the IO dispatcher so `sync`
     * never runs a network read on the caller's thread.
     */
    class HttpFetch : Fetch {
        private val http = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        override suspend fun get(base: String, path: String): String? = withContext(Dispatchers.IO) {
            // Exceptions and timeouts become null, just as non-200 answers do, so the caller moves
            // on to the next base.
            runCatching {
                http.newCall(Request.Builder().url(base + path).get().build()).execute()
                    .use { if (it.code == 200) it.body?.string() else null }
            }.getOrNull()
        }
    }

    @Volatile private var low: Long = -1L      // lowest height held; -1 = none
    @Volatile private var raws: List<ByteArray> = emptyList()  // consecutive [low .. low+size-1]
    private val firstTimes = ConcurrentHashMap<Long, Long>()

    val tip: Long get() = synchronized(this) { if (raws.isEmpty()) -1L else low + raws.size - 1 }
    val lowest: Long get() = synchronized(this) { if (raws.isEmpty()) -1L else low }

    /** The raw 80B header at [height], or null. */
    fun rawAt(height: Long): ByteArray? = synchronized(this) {
        if (low < 0 || height < low) return null
        // Heights above the tip fall past the list's end and give null.
        val idx = (height - low).toInt()
        return raws.getOrNull(idx)
    }

    /** The time of the header at [h], or null. */
    fun firstTime(h: Long): Long? {
        // A held header decodes its own time; else the cached value.
        val raw = rawAt(h)
        // Heights outside the window fall back to cached epoch times only.
        return if (raw != null) BtcHeaders.time(raw) else firstTimes[h]
    }

    /** Reset (e.g. on live-state clear) so a fresh start re-seeds. */
    fun wipe() {
        low = -1L
        raws = emptyList()
        firstTimes.clear()
    }

    companion object {
        // Esplora endpoints, tried in order.
        val BASES = listOf("https://blockstream.info/api", "https://mempool.space/api")
    }

    /** First base whose `path` returns a body, paired with that body. */
    private suspend fun getAny(path: (String) -> String): Pair<String, String>? {
        for (b in BASES) {
            val body = fetch.get(b, path(b)) ?: continue
            return b to body
        }
        return null
    }

    /** Raw 80B header for [h] from the first endpoint whose header hashes to its height's hash, else null. */
    private suspend fun headerAt(h: Long): ByteArray? {
        for (b in BASES) {
            val hash = fetch.get(b, "/block-height/$h")?.trim()?.lowercase() ?: continue
            if (hash.length != 64) continue
            val raw = fetch.get(b, "/block/$hash/header")?.trim()?.hexToBytes() ?: continue
            // A header is kept only if it hashes to the hash this same endpoint gave for the
            // height.
            if (raw.size == 80 && BtcHeaders.blockHash(raw) == hash) return raw
        }
        return null
    }

    /**
     * Raw headers from `/blocks/:start` on the first endpoint that returns one contiguous
     * run covering [start], paired with the run's lowest height; else null.
     */
    private suspend fun blocksFrom(start: Long): Pair<Long, List<ByteArray>>? {
        for (b in BASES) {
            // The base whose name contains "mempool" uses the /v1 path.
            val body = fetch.get(b, (if (b.contains("mempool")) "/v1/blocks/" else "/blocks/") + start) ?: continue
            val arr = runCatching { Json.parseToJsonElement(body) as JsonArray }.getOrNull() ?: continue
            val parsed = arr.map { el ->
                val o = el as? JsonObject
                val h = (o?.get("height") as? JsonPrimitive)?.content?.toLongOrNull()
                val raw = if (o != null && h != null) BtcHeaders.esploraRaw(o) else null
                if (h != null && raw != null) h to raw else null
            }
            // One unparsable element rejects this endpoint's whole response.
            if (parsed.isEmpty() || parsed.any { it == null }) continue
            val pairs = parsed.filterNotNull().sortedBy { it.first }
            val first = pairs.first().first
            // Must be one contiguous ascending run covering `start`.
            if (pairs.withIndex().any { (i, p) -> p.first != first + i }) continue
            if (start in first..pairs.last().first) return first to pairs.map { p -> p.second }
        }
        return null
    }

    /**
     * Refresh the window to the last 144 headers up to the current tip. Returns true iff
     * adopted. Fetches only the heights not already held, and refuses the whole batch
     * unless [BtcHeaders.windowAccept] with [kyoto] returns "ok".
     */
    suspend fun sync(kyoto: Pair<Long, String>?): Boolean {
        val tipH = getAny { "/blocks/tip/height" }?.second?.trim()?.toLongOrNull() ?: return false
        // An unchanged tip has nothing to fetch.
        if (tipH <= 969696L || tipH == tip) return false

        // The window never starts below 969697. For example, tipH 1,000,000 gives 999,857, which
        // is 144 heights.
        val wantLow = maxOf(969697L, tipH - 144 + 1)
        // Reuse held headers at or above wantLow, then fetch the missing heights
        // downward from the tip.
        val have = HashMap<Long, ByteArray>()
        // Held headers below wantLow are dropped.
        if (low >= 0) for ((i, r) in raws.withIndex()) if (low + i >= wantLow) have[low + i] = r
        var cur = tipH
        while (true) {
            while (cur >= wantLow && have.containsKey(cur)) cur--
            if (cur < wantLow) break
            val batch = blocksFrom(cur) ?: return false
            val (start, bodies) = batch
            for ((i, r) in bodies.withIndex()) {
                val h = start + i
                // Heights outside wantLow..tipH in the returned run are ignored.
                if (h in wantLow..tipH) have[h] = r
            }
            // The run always covers cur, so start never exceeds it; cur then drops by at least one
            // each pass and the loop ends.
            if (start > cur) return false
            cur = start - 1
        }
        // Any height still missing fails the whole sync; the return leaves sync itself, so the
        // held window stays as it was.
        val ordered = (wantLow..tipH).map { have[it] ?: return false }

        // A retarget boundary inside the range needs the time of the previous epoch's
        // first header, cached or fetched.
        var first: Long? = null
        // Starts above wantLow and stops at the first multiple of 2016; a 144-header window holds
        // at most one. For example, tipH 1,000,000 gives wantLow 999,857 and a boundary at
        // 999,936, so the time of 997,920 is needed.
        for (h in (wantLow + 1)..tipH) {
            if (h % 2016 == 0L) {
                val fh = h - 2016
                first = firstTimes[fh]
                if (first == null) {
                    val r = headerAt(fh) ?: return false
                    first = BtcHeaders.time(r)
                    firstTimes[fh] = first   // cache the epoch start's time
                }
                break
            }
        }
        if (BtcHeaders.windowAccept(wantLow, ordered, first, kyoto) != "ok") return false
        // If the current retarget start falls below the adopted window, cache its
        // first-header time so [firstTime] can still answer for it.
        val curRetarget = 2016L * (tipH / 2016L)
        if (curRetarget < wantLow && firstTimes[curRetarget] == null) {
            val fr = headerAt(curRetarget)
            if (fr != null) firstTimes[curRetarget] = BtcHeaders.time(fr)
        }
        // Reached only after every check passes, so a failed sync keeps the previous window.
        synchronized(this) {
            low = wantLow
            raws = ordered
        }
        return true
    }

    /** Test seam: inject a window without HTTP. */
    internal fun setForTest(from: Long, batch: List<ByteArray>, first: Map<Long, Long> = emptyMap()) {
        // Replaces the cache of times rather than merging into it.
        low = from; raws = batch; firstTimes.clear(); firstTimes.putAll(first)
    }
}
