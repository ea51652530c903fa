package com.dalvitor.pyblock.data.mesh

import android.content.Context
import com.dalvitor.pyblock.data.crypto.AddressCheck
import com.dalvitor.pyblock.data.store.HideAmounts
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletSyncManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.pelrador.Address
import org.pelrador.Network

object MeshWallet {

    /**
     * This device's receive address: the address of the first loaded wallet.
     * `null` when there is no wallet.
     */
    fun receiveAddress(ctx: Context): String? {
        WalletStore.ensureLoaded(ctx)
        return WalletStore.wallets.value.firstOrNull()?.address
    }

    /** The scriptPubKey (hex) for a bitcoin address — network-validated by parsing. */
    fun scriptHex(address: String): String? = runCatching {
        // Parsing against Network.BITCOIN makes addresses from other networks fail, so this
        // returns null. Each byte becomes two lowercase hex digits, e.g. 0x0f gives "0f".
        Address(address.trim(), Network.BITCOIN).scriptPubkey().toBytes()
            .joinToString("") { "%02x".format(it) }
    }.getOrNull()

    /** Scripts (hex) that belong to this device's wallets. */
    fun ourScripts(ctx: Context): Set<String> {
        WalletStore.ensureLoaded(ctx)
        // Addresses that fail to parse are dropped rather than failing the whole set.
        return WalletStore.wallets.value.mapNotNull { scriptHex(it.address) }.toSet()
    }

    fun isValidAddress(address: String): Boolean = AddressCheck.isValid(address)

    /**
     * The chain tip known to the wallets' nodes — (height, block hash). Takes the
     * most-advanced tip across wallets. `null` when no node has a tip or on failure.
     */
    suspend fun kyotoTip(ctx: Context): Pair<Long, String>? = runCatching {
        WalletSyncManager.nodesForAllWallets(ctx).mapNotNull { (_, node) ->
            node.latestBlock()
        }.maxByOrNull { it.first }
    }.getOrNull()?.let { (h, hash) -> h.toLong() to hash }

    /**
     * The current chain tip height — max over every wallet's cached tip.
     * `null` when no positive tip is known.
     */
    fun nodeHeight(ctx: Context): Long? = runCatching {
        WalletStore.ensureLoaded(ctx)
        // A tip of 0 or below counts as unknown. No wallets also gives null.
        WalletStore.wallets.value.maxOfOrNull { it.cachedTip }?.takeIf { it > 0 }?.toLong()
    }.getOrNull()

    /**
     * The block height a transaction confirmed in, asked from a public explorer.
     * Tries mempool.space, then blockstream.info (same esplora API). `null` when
     * unknown, unconfirmed or there is no network.
     */
    suspend fun confirmedHeight(txid: String): Long? = withContext(Dispatchers.IO) {
        for (base in listOf(
            "https://mempool.space/api/tx/",
            "https://blockstream.info/api/tx/",
        )) {
            val r = runCatching {
                http.newCall(Request.Builder().url("$base${txid.lowercase()}/status").get().build())
                    .execute().use {
                        if (it.code == 200) {
                            // A body that isn't a JSON object throws, and runCatching turns that
                            // into null, which sends the loop to the next explorer.
                            val j = Json.parseToJsonElement(it.body?.string().orEmpty()) as JsonObject
                            if ((j["confirmed"] as? JsonPrimitive)?.content == "true") {
                                (j["block_height"] as? JsonPrimitive)?.content?.toLongOrNull()
                            } else {
                                -1L // explorer answered, but it's still unconfirmed — stop here
                            }
                        } else null // no usable answer — try the next explorer
                    }
            }.getOrNull()
            // A -1 means an explorer answered "unconfirmed", so this returns null without asking
            // the other explorer. A null from the block means the request failed, had a non-200
            // status or lacked a numeric block_height, and the loop moves on.
            if (r != null) return@withContext r.takeIf { it > 0 }
        }
        null
    }

    /**
     * The txids tracked by the wallets' nodes, lowercased — no network.
     * Empty on failure.
     */
    fun knownTxids(ctx: Context): Set<String> = runCatching {
        // Keys are lowercased so lookups with a lowercased txid match.
        WalletSyncManager.nodesForAllWallets(ctx).flatMapTo(HashSet()) { (_, node) ->
            node.txStatus.keys.map { it.lowercase() }.asIterable()
        }
    }.getOrDefault(emptySet())

    /**
     * The block time of a `GET /tx/:txid/status` body: the block's timestamp when
     * confirmed, 0 when the explorer reports it unconfirmed, or null when the body
     * isn't usable (error page, garbage, missing or non-positive time).
     */
    fun statusBlockTime(body: String): Long? = runCatching {
        val j = Json.parseToJsonElement(body) as JsonObject
        when ((j["confirmed"] as? JsonPrimitive)?.content) {
            "true" -> (j["block_time"] as? JsonPrimitive)?.content
                ?.toLongOrNull()?.takeIf { it > 0 }
            "false" -> 0L
            else -> null
        }
    }.getOrNull()

    /**
     * The mempool-observation time of a `GET /v1/transaction-times?txId[]=` body,
     * or null for a non-positive time or a body that isn't a one-element array.
     */
    fun mempoolFirstSeen(body: String): Long? = runCatching {
        val a = Json.parseToJsonElement(body) as JsonArray
        // Only one txId is asked for, so any other array size counts as unusable.
        if (a.size == 1) {
            (a[0] as? JsonPrimitive)?.content?.toLongOrNull()?.takeIf { it > 0 }
        } else null
    }.getOrNull()

    private fun get(url: String): String? = runCatching {
        http.newCall(Request.Builder().url(url).get().build()).execute().use {
            if (it.code == 200) it.body?.string() else null
        }
    }.getOrNull()

    /**
     * When a txid was first seen, asked from public explorers. The confirmation time
     * from the first mirror that gives a usable `/status` answer is returned when
     * the tx is confirmed; otherwise mempool.space's own first-seen time is used.
     * `null` for a malformed txid or when nothing is known.
     */
    suspend fun firstSeen(txid: String): Long? = withContext(Dispatchers.IO) {
        val id = txid.lowercase()
        // Only a 64-character hex txid is put into the URLs. Anything else returns null before any
        // network call.
        if (id.length != 64 || id.any { it !in '0'..'9' && it !in 'a'..'f' }) return@withContext null
        for (base in listOf(
            "https://mempool.space/api/tx/",
            "https://blockstream.info/api/tx/",
        )) {
            val body = get("$base$id/status") ?: continue
            // An error page or garbage body is not an answer, so the next mirror is asked.
            val chainTime = statusBlockTime(body) ?: continue
            if (chainTime > 0) return@withContext chainTime
            // The explorer said "unconfirmed" (0), so the other mirror is skipped and only
            // mempool.space's first-seen time is tried.
            break
        }
        get("https://mempool.space/api/v1/transaction-times?txId[]=$id")
            ?.let { mempoolFirstSeen(it) }
    }

    /** The amount in sats, passed through [HideAmounts] so it can be hidden. */
    fun amountText(sats: Long): String = HideAmounts.hide("%,d sats".format(sats))

    /**
     * Each explorer call waits at most 10 s to connect and 10 s per read, so one slow mirror can't
     * stall the fallback.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
}
