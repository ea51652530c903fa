package com.dalvitor.pyblock.data.store

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalvitor.pyblock.data.model.PoolEndpoint
import com.dalvitor.pyblock.data.model.Sha256PoolsResponse
import com.dalvitor.pyblock.data.net.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Request
import java.util.Locale
import kotlin.io.use

/**
 * Runtime directory of the SHA-256 pools, fetched from the server so the
 * pool list can change without an app update.
 *
 * The fetch happens at most every MIN_INTERVAL_MS unless forced; the last-good
 * payload is cached in SharedPreferences so pools appear instantly and survive
 * offline / server blips. Callers read [pools] directly from Compose (snapshot
 * state), or [find] for one by (pool, kind).
 */
object PoolDirectory {
    private const val URL = "https://pooldir.example:8443/api/app/sha256_pools.php"
    private const val PREFS = "pool_directory"
    private const val KEY = "sha256_pools_json"
    private const val MIN_INTERVAL_MS = 5 * 60 * 1000L

    /**
     * Unknown keys are ignored so the server can add fields without breaking older clients.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    var pools by mutableStateOf<List<PoolEndpoint>>(emptyList())
        private set

    @Volatile private var lastFetchMs = 0L
    private var prefs: SharedPreferences? = null

    /** Restore the last-good payload from disk so pools show before any fetch. */
    fun init(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        val cached = p.getString(KEY, null)?.let { parse(it) }
        if (cached != null) pools = cached
    }

    /** Decode the server payload into a usable list; null on anything malformed
     *  or when no valid entry remains. */
    fun parse(raw: String): List<PoolEndpoint>? {
        val resp = runCatching { json.decodeFromString<Sha256PoolsResponse>(raw) }.getOrNull() ?: return null
        if (!resp.ok || resp.chain != "sha256") return null
        val list = resp.pools.filter {
            // Bad entries are dropped one by one instead of rejecting the whole payload.
            it.pool.isNotBlank() && it.kind.isNotBlank() && it.host.isNotBlank() && (it.port in 1..65535)
        }
        // An all-invalid list counts as malformed, so callers keep the previous pools.
        return list.ifEmpty { null }
    }

    /** Fetch if stale (or [force]). Swallows network errors — a blip leaves the
     *  disk-cached list in place rather than blanking the pool picker. */
    suspend fun refresh(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // An empty list skips the throttle, so with no cache every call retries.
        if (!force && pools.isNotEmpty() && now - lastFetchMs < MIN_INTERVAL_MS) return
        // Stamped before the request, so a failed fetch still waits out MIN_INTERVAL_MS before
        // retrying, unless forced or the list is empty.
        lastFetchMs = now
        val raw = withContext(Dispatchers.IO) {
            runCatching {
                ApiClient.http.newCall(Request.Builder().url(URL).get().build())
                    .execute().use { r -> if (r.isSuccessful) r.body?.string() else null }
            }.getOrNull()
        } ?: return
        val list = parse(raw) ?: return
        // pools is Compose snapshot state, so it is written on Main.
        withContext(Dispatchers.Main) { pools = list }
        // Saved only after parse accepts it, so the disk never holds a payload that init would
        // reject.
        prefs?.edit()?.putString(KEY, raw)?.apply()
    }

    /** Look up one pool by key; null when the directory doesn't have it. */
    fun find(pool: String, kind: String): PoolEndpoint? =
        pools.firstOrNull { it.pool == pool && it.kind == kind }

    /** Human fee label off the basis-point field: 100 -> "1%", 199 -> "1.99%". */
    fun pct(bps: Int): String = when {
        bps % 100 == 0 -> "${bps / 100}%"
        // One decimal for tenths: 150 -> "1.5%", not "1.50%".
        bps % 10 == 0 -> String.format(Locale.US, "%.1f%%", bps / 100.0)
        else -> String.format(Locale.US, "%.2f%%", bps / 100.0)
    }
}
