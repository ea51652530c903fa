package com.dalvitor.pyblock.data.wallet

import android.content.Context
import com.dalvitor.pyblock.data.net.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Fiat prices with a user-selectable display currency, backed by mempool.space `/prices`.
 *
 * [refresh] fetches every rate `/prices` reports in one call, throttled. This is
 * informational only. Best-effort: failures keep the previous rates, falling back to the
 * USD spot from the mempool API when nothing else is known.
 */
object BtcPrice {
    private const val PREFS = "pyblock_prefs"
    private const val CCY_KEY = "fiat_ccy"
    private const val THROTTLE_MS = 60_000L

    private val _rates = MutableStateFlow<Map<String, Double>>(emptyMap())
    val rates: StateFlow<Map<String, Double>> = _rates.asStateFlow()

    /** The USD spot (null until known). */
    private val _usd = MutableStateFlow<Double?>(null)
    val usd: StateFlow<Double?> = _usd.asStateFlow()

    private val _currency = MutableStateFlow("USD")
    val currency: StateFlow<String> = _currency.asStateFlow()

    @Volatile private var fetchedAtMs = 0L
    @Volatile private var loadedCcy = false
    private val lock = Mutex()

    /** Loads the persisted display currency once (defaults USD). */
    fun ensureLoaded(ctx: Context) {
        // The flag is set before reading, so later calls skip the read even when nothing is
        // stored.
        if (loadedCcy) return
        loadedCcy = true
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(CCY_KEY, null)?.let { _currency.value = it }
    }

    fun setCurrency(ctx: Context, c: String) {
        // The in-memory value changes first, and apply() persists it asynchronously.
        _currency.value = c
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CCY_KEY, c).apply()
    }

    /** Pickable currencies: USD always, then whatever currently has a rate. */
    fun available(rates: Map<String, Double>): List<String> =
        listOf("USD") + rates.keys.filter { it != "USD" }.sorted()

    /**
     * Unknown codes get the code plus a space, as in "NZD ".
     */
    fun symbol(c: String): String = symbols[c] ?: "$c "

    /**
     * Fetches all fiat rates, unless cached within the throttle window. If that yields
     * nothing, tries the mempool API's USD price alone so a USD figure can still be shown.
     * Best-effort: never throws.
     */
    suspend fun refresh(): Unit = lock.withLock {
        // An empty rate map bypasses the window, so calls keep fetching until at least one rate is
        // known.
        if (System.currentTimeMillis() - fetchedAtMs < THROTTLE_MS && _rates.value.isNotEmpty()) return@withLock
        // Stamp the attempt up-front so the next fetch waits out the throttle even on failure.
        fetchedAtMs = System.currentTimeMillis()
        val all = withContext(Dispatchers.IO) { fetchAll() }
        // The USD spot only changes when the response includes USD; otherwise the earlier value
        // stays.
        if (all.isNotEmpty()) { _rates.value = all; all["USD"]?.let { _usd.value = it }; return@withLock }
        // Full rate fetch failed: at least keep USD flowing via the mempool API.
        runCatching { ApiClient.mempool.prices() }.getOrNull()?.usd
            ?.takeIf { it > 0.0 && it.isFinite() }
            ?.also { u -> _usd.value = u; if (_rates.value.isEmpty()) _rates.value = mapOf("USD" to u) }
    }

    /** mempool.space `/prices` — every fiat spot rate in one call. Returns only positive,
     *  finite numbers (drops the `time` field); empty on any failure. */
    private fun fetchAll(): Map<String, Double> = runCatching {
        val req = Request.Builder().url("https://mempool.space/api/v1/prices").build()
        ApiClient.http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return emptyMap()
            val body = resp.body?.string() ?: return emptyMap()
            val json = JSONObject(body)
            val out = HashMap<String, Double>()
            val it = json.keys()
            while (it.hasNext()) {
                val k = it.next()
                if (k == "time") continue
                // Non-numeric values come back as -1.0 and are dropped by the positive check
                // below.
                val v = json.optDouble(k, -1.0)
                if (v > 0 && v.isFinite()) out[k] = v
            }
            out
        }
    }.getOrDefault(emptyMap())

    /** "≈ <sym><amount>" for [sats] in the selected currency, or null if no rate yet. */
    fun fiatLabel(sats: Long): String? {
        val ccy = _currency.value
        // With no rate for the selected currency this yields null, even when a USD spot is known.
        val rate = _rates.value[ccy] ?: return null
        if (rate <= 0) return null
        // 250,000 sats at a rate of 60,000 gives 0.0025 × 60,000 = 150, shown as "≈ $150".
        return "≈ ${symbol(ccy)}${amount(sats / 1e8 * rate)}"
    }

    /** USD equivalent of [sats] for a given USD [rate]. */
    fun fiatLabel(sats: Long, rate: Double?): String? {
        if (rate == null || rate <= 0) return null
        // Always a "$" prefix, whatever currency is selected.
        return "≈ $" + amount(sats / 1e8 * rate)
    }

    fun quoteLabel(rate: Double?): String? {
        if (rate == null || rate <= 0) return null
        return "1 BTC = $" + grouped(rate, 0)
    }

    /**
     * Precision tiers: 1,234.6 becomes "1,235", 12.3 becomes "12.30", 0.4567 becomes "0.457".
     */
    private fun amount(v: Double): String =
        if (v >= 100) grouped(v, 0) else if (v >= 1) grouped(v, 2) else grouped(v, 3)

    /** Locale-stable grouped decimal: thousands separators and fixed fraction digits,
     *  pinned to Locale.US. */
    private fun grouped(v: Double, decimals: Int): String {
        val pattern = if (decimals == 0) "#,##0" else "#,##0." + "0".repeat(decimals)
        // US symbols keep "." as the decimal mark and "," for grouping on every device locale.
        return DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).format(v)
    }

    // Display prefixes; any other currency shows its code with a trailing space ("EUR 100").
    private val symbols = mapOf(
        "USD" to "$", "EUR" to "€", "GBP" to "£", "JPY" to "¥", "CNY" to "¥",
        "BRL" to "R$", "AUD" to "A$", "CAD" to "C$", "CHF" to "CHF ", "MXN" to "$",
        "SGD" to "S$", "HKD" to "HK$", "INR" to "₹", "KRW" to "₩", "RUB" to "₽",
        "TRY" to "₺", "ZAR" to "R", "SEK" to "kr ", "NOK" to "kr ", "DKK" to "kr ",
        "PLN" to "zł ", "THB" to "฿", "ILS" to "₪",
    )
}
