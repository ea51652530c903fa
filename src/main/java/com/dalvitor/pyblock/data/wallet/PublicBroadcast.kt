package com.dalvitor.pyblock.data.wallet

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Broadcasts a raw transaction through the public explorers (mempool.space, then blockstream.info, the same
 * Esplora `POST /api/tx`). The first explorer that answers decides: accepted or rejected with its reason.
 */
object PublicBroadcast {
    private val ENDPOINTS = listOf("https://mempool.space/api/tx", "https://blockstream.info/api/tx")

    /** What the explorers said. */
    sealed class Outcome {
        object Accepted : Outcome()
        data class Rejected(val reason: String) : Outcome()
        object Unreachable : Outcome()
    }

    /** A broadcast the network refused, with its [reason]. */
    class RejectedException(val reason: String) : IllegalStateException(reason)

    /** A broadcast whose result is not known; [txid] when the transaction's id is. */
    open class UncertainException(val txid: String?, message: String? = null) : Exception(message)

    /** A transaction kept to be carried over the mesh instead of broadcast now. */
    class HeldForMeshException(txid: String?) : UncertainException(txid)

    private val http = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()

    /** Submits [rawHex]. */
    suspend fun submit(rawHex: String): Outcome = withContext(Dispatchers.IO) {
        for (url in ENDPOINTS) {
            val answer = try {
                http.newCall(Request.Builder().url(url).post(rawHex.trim().toRequestBody("text/plain".toMediaType())).build())
                    .execute().use { it.code to it.body?.string().orEmpty() }
            } catch (e: IOException) {
                continue
            }
            val (code, body) = answer
            when {
                code in 200..299 -> return@withContext Outcome.Accepted
                // Already in the mempool or the chain: the transaction is out there.
                "txn-already-known" in body || "already in block chain" in body -> return@withContext Outcome.Accepted
                code in 400..499 -> return@withContext Outcome.Rejected(reasonOf(body))
            }
        }
        Outcome.Unreachable
    }

    /**
     * What each explorer says of [txid] (`GET /api/tx/<txid>/status`): confirmed, in its mempool, unknown (404), or
     * null when it could not be asked.
     */
    suspend fun statuses(txid: String): List<StuckSendPolicy.Explorer?> = withContext(Dispatchers.IO) {
        ENDPOINTS.map { url ->
            runCatching {
                http.newCall(Request.Builder().url("$url/${txid.lowercase()}/status").build()).execute().use {
                    when {
                        it.code == 404 -> StuckSendPolicy.Explorer.UNKNOWN
                        !it.isSuccessful -> null
                        Regex("\"confirmed\"\\s*:\\s*true").containsMatchIn(it.body?.string().orEmpty()) -> StuckSendPolicy.Explorer.CONFIRMED
                        else -> StuckSendPolicy.Explorer.IN_MEMPOOL
                    }
                }
            }.getOrNull()
        }
    }

    /** The node's message inside an explorer's error body, e.g. `bad-txns-inputs-missingorspent`. */
    private fun reasonOf(body: String): String =
        Regex("\"message\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1) ?: body.trim()

    /** Whether a rejection [reason] says an input is already spent. */
    fun alreadySpent(reason: String): Boolean {
        val r = reason.lowercase()
        return "missingorspent" in r || "txn-mempool-conflict" in r || "already spent" in r
    }

    /** Lowercase hex of [bytes]. */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
