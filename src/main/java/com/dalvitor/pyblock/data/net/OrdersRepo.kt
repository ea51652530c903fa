package com.dalvitor.pyblock.data.net

import com.dalvitor.pyblock.data.model.OrdersListResponse
import com.dalvitor.pyblock.data.store.DeviceStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * Addressed orders for the device (HMAC-signed requests).
 */
object OrdersRepo {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }

    private const val DEV_URL  = "https://orders-host.example:8443/api/app/orders_by_device.php"
    /**
     * Must stay equal to the path in DEV_URL; it is passed to HmacSigner separately.
     */
    private const val DEV_PATH = "/api/app/orders_by_device.php"

    suspend fun ordersByDevice(): OrdersListResponse = withContext(Dispatchers.IO) {
        var creds = DeviceStore.credentials() ?: return@withContext OrdersListResponse(false)
        // Send with the current key; on 403 retry once with force-refreshed credentials.
        // Then also query the previous keys and merge all orders, deduplicated by id.
        val primary = sendDeviceOrders(creds)
            ?: run {
                // 403: retry once with force-refreshed credentials.
                creds = DeviceStore.credentials(force = true)
                    ?: return@withContext OrdersListResponse(false)
                sendDeviceOrders(creds)
            }

        // creds may already be the refreshed pair here, so the key just used is skipped.
        val others = DeviceStore.previous().filter { it != creds }
        val fallbacks = others.mapNotNull { sendDeviceOrders(it)?.takeIf { r -> r.ok } }

        // With no successful fallback, the primary result is returned unchanged, even when it is
        // not ok.
        if (fallbacks.isEmpty()) return@withContext (primary ?: OrdersListResponse(false))
        val primaryOrders = primary?.takeIf { it.ok }?.orders ?: emptyList()
        val allOrders = primaryOrders + fallbacks.flatMap { it.orders }
        val seen = HashSet<String>()
        // First occurrence wins, so primary orders take precedence over fallback copies.
        val merged = allOrders.filter { o -> seen.add(o.id) }
        OrdersListResponse(true, merged, merged.size)
    }

    private fun sendDeviceOrders(creds: Pair<Int, String>): OrdersListResponse? {
        val (code, body) = SignedHttp.send {
            HmacSigner.attach(
                Request.Builder().url(DEV_URL).get(),
                "GET", DEV_PATH, null, creds
            ).build()
        }
        if (code == 403) return null
        if (code == -1) return OrdersListResponse(false)
        // A missing or unparsable body also yields null, so the caller refreshes credentials and
        // retries exactly as on a 403.
        return runCatching { json.decodeFromString<OrdersListResponse>(body ?: "") }.getOrNull()
    }
}
