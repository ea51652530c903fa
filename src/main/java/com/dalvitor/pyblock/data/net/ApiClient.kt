package com.dalvitor.pyblock.data.net

import com.dalvitor.pyblock.data.model.AddressWorkers
import com.dalvitor.pyblock.data.model.BlockOddsResponse
import com.dalvitor.pyblock.data.model.CBBlock
import com.dalvitor.pyblock.data.model.CBDetail
import com.dalvitor.pyblock.data.model.CarouselRing
import com.dalvitor.pyblock.data.model.CarouselStats
import com.dalvitor.pyblock.data.model.ChirpMiner
import com.dalvitor.pyblock.data.model.ChirpStats
import com.dalvitor.pyblock.data.model.DatumStats
import com.dalvitor.pyblock.data.model.HashratePoint
import com.dalvitor.pyblock.data.model.LandRing
import com.dalvitor.pyblock.data.model.NodeMapData
import com.dalvitor.pyblock.data.model.OceanData
import com.dalvitor.pyblock.data.model.OrdersListResponse
import com.dalvitor.pyblock.data.model.SV2Stats
import com.dalvitor.pyblock.data.model.SV2WorkersResponse
import com.dalvitor.pyblock.data.model.TemplateData
import com.dalvitor.pyblock.data.model.WalletMempoolResp
import com.dalvitor.pyblock.data.model.WalletUtxosResp
import com.dalvitor.pyblock.data.model.WaviclesHistory
import com.dalvitor.pyblock.data.model.WaviclesStats
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The app's HTTP clients: the shared [http] client, the pool API ([api]) on the app's backend and
 * the [mempool] REST API.
 *
 * The backend's base URL is one setting: the `pyblock.api.url` system property, else
 * [DEFAULT_BASE_URL]. [ProRepo], [PushRepo], [ChatMediaRepo] and [DefenderRepo] use it too.
 */
object ApiClient {
    const val DEFAULT_BASE_URL = "https://api.appsite.example:8443/"
    const val MEMPOOL_URL = "https://mempool.space/"

    /** Base URL of the app's backend, ending in '/'. */
    val baseUrl: String = (System.getProperty("pyblock.api.url") ?: DEFAULT_BASE_URL)
        .let { if (it.endsWith("/")) it else "$it/" }

    /** [baseUrl] joined with an absolute [path] such as "/api/app/x.php". */
    fun url(path: String): String = baseUrl.trimEnd('/') + path

    val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /** The shared client. */
    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private fun retrofit(base: String): Retrofit = Retrofit.Builder()
        .baseUrl(base)
        .client(http)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    /** The pool API. */
    val api: PoolApi by lazy { retrofit(baseUrl).create(PoolApi::class.java) }

    /** The mempool REST API. */
    val mempool: MempoolApi by lazy { retrofit(MEMPOOL_URL).create(MempoolApi::class.java) }

    /** SV2 pool figures, or null when the request fails. */
    suspend fun sv2PoolStats(): SV2Stats? = runCatching { api.sv2Stats() }.getOrNull()

    /** SV2 workers, or null when the request fails. */
    suspend fun sv2Workers(): SV2WorkersResponse? = runCatching { api.sv2Workers() }.getOrNull()

    /**
     * The pool API: stats and histories of each pool (WAVICLES, DATUM, CHIRP, CAROUSEL, SV2), found
     * blocks, the chain tip, the block template and per-address data. No leading slash, so paths
     * resolve under [baseUrl].
     */
    interface PoolApi {
        @GET("api/app/wavicles_stats.php")
        suspend fun waviclesStats(): WaviclesStats

        /** [span]: "24h", "7d" or "30d". */
        @GET("api/app/wavicles_history.php")
        suspend fun waviclesHistory(@Query("span") span: String): WaviclesHistory

        @GET("api/app/datum_history.php")
        suspend fun datumHistory(@Query("range") range: String): List<HashratePoint>

        @GET("api/app/datum_stats.php")
        suspend fun datumStats(): DatumStats

        @GET("api/app/chirp_stats.php")
        suspend fun chirpStats(): ChirpStats

        @GET("api/app/chirp_history.php")
        suspend fun chirpHistory(@Query("hours") hours: Int): List<HashratePoint>

        @GET("api/app/chirp_miners.php")
        suspend fun chirpMiners(): List<ChirpMiner>

        @GET("api/app/carousel_history.php")
        suspend fun carouselHistory(@Query("range") range: String): List<HashratePoint>

        @GET("api/app/carousel_ring.php")
        suspend fun carouselRing(): CarouselRing

        @GET("api/app/carousel_stats.php")
        suspend fun carouselStats(): CarouselStats

        @GET("api/app/sv2_stats.php")
        suspend fun sv2Stats(): SV2Stats

        @GET("api/app/sv2_workers.php")
        suspend fun sv2Workers(): SV2WorkersResponse

        @GET("api/app/sv2_history.php")
        suspend fun sv2History(@Query("hours") hours: Int): List<HashratePoint>

        /** The public found-blocks feed, `{"blocks": [...]}` (see BlocksFeed). */
        @GET("api/app/recent_blocks.php")
        suspend fun recentBlocks(): JsonObject

        @GET("api/app/block_odds.php")
        suspend fun blockOdds(): BlockOddsResponse

        @GET("api/app/template.php")
        suspend fun templateData(): TemplateData

        @GET("api/app/miner_history.php")
        suspend fun minerHistory(@Query("address") address: String, @Query("range") range: String): List<HashratePoint>

        @GET("api/app/ocean.php")
        suspend fun ocean(@Query("address") address: String): OceanData

        @GET("api/app/orders_by_address.php")
        suspend fun ordersByAddress(@Query("address") address: String): OrdersListResponse

        /** Every address mining on the pool, with its workers. */
        @GET("api/app/workers.php")
        suspend fun allWorkers(): Map<String, AddressWorkers>

        @GET("api/app/wallet_mempool.php")
        suspend fun walletMempool(@Query("address") address: String): WalletMempoolResp

        @GET("api/app/wallet_utxos.php")
        suspend fun walletUtxos(@Query("address") address: String): WalletUtxosResp

        /** The newest blocks for the clean-blocks rail, newest first. */
        @GET("api/app/cb_blocks.php")
        suspend fun cbBlocks(): List<CBBlock>

        /** The block at [height] in detail, with its transactions. */
        @GET("api/app/cb_detail.php")
        suspend fun cbDetail(@Query("height") height: Int): CBDetail

        /** The node's peers with their locations (the node itself is "home"). */
        @GET("api/app/node_map.php")
        suspend fun nodeMap(): NodeMapData

        /** Coastline rings for the node map's globe. */
        @GET("api/app/land.php")
        suspend fun landRings(): List<LandRing>

        /** The block holding [txid], in detail; [ref] names the block to show (the txid itself asks for its own). */
        @GET("api/app/cb_detail.php")
        suspend fun cbDetailByTxid(@Query("txid") txid: String, @Query("ref") ref: String): CBDetail
    }
}
