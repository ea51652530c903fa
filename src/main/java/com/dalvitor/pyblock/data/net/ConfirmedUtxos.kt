package com.dalvitor.pyblock.data.net

import com.dalvitor.pyblock.data.model.Utxo
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Confirmed outputs paying the tracked addresses (the payouts pane), from the pool API. */
object ConfirmedUtxos {
    /**
     * One fetch for several addresses: the confirmed outputs of each, newest first. [failed] when
     * any address could not be read (or the server's index is still warming up), in which case
     * callers keep what they showed.
     */
    data class Batch(val byAddress: Map<String, List<Utxo>>, val failed: Boolean)

    suspend fun fetch(addresses: List<String>): Batch = coroutineScope {
        val answers = addresses.distinct().map { a ->
            a to async { runCatching { ApiClient.api.walletUtxos(a) }.getOrNull() }
        }.map { (a, d) -> a to d.await() }
        val failed = answers.any { (_, r) -> r == null || r.warming }
        val byAddress = answers.mapNotNull { (a, r) ->
            r?.takeIf { !it.warming }?.let { a to it.utxos.filter { u -> u.height > 0 }.sortedByDescending { u -> u.height } }
        }.toMap()
        Batch(byAddress, failed)
    }
}
