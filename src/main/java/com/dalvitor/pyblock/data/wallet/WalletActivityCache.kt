package com.dalvitor.pyblock.data.wallet

import android.content.Context
import com.dalvitor.pyblock.data.store.SecurePrefs
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Each wallet's transactions as its node last listed them: in memory, and persisted so the history shows at start
 * before the node has synced.
 */
object WalletActivityCache {
    private const val PREFS = "wallet_activity"
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(BdkNode.ActivityTx.serializer())
    private val memory = ConcurrentHashMap<String, List<BdkNode.ActivityTx>>()

    /** The listing of wallet [walletId] held in memory, or empty. */
    fun cached(ctx: Context, walletId: String): List<BdkNode.ActivityTx> = memory[walletId] ?: emptyList()

    /** The listing of [w] persisted by an earlier run, or empty. */
    fun persisted(ctx: Context, w: VanityWallet): List<BdkNode.ActivityTx> =
        SecurePrefs.open(ctx, PREFS, "${PREFS}_plain").getString(w.id, null)
            ?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() } ?: emptyList()

    /** Records the node's listing of wallet [walletId]. */
    internal fun put(ctx: Context, walletId: String, txs: List<BdkNode.ActivityTx>) {
        memory[walletId] = txs
        SecurePrefs.open(ctx, PREFS, "${PREFS}_plain").edit().putString(walletId, json.encodeToString(serializer, txs)).apply()
    }
}
