package com.dalvitor.pyblock.data.net

import com.dalvitor.pyblock.data.model.DefenderScore
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The Node Defender leaderboard on the app's backend. */
object DefenderRepo {
    const val PATH = "/api/app/defender_board.php"

    @Serializable
    private data class Board(val ok: Boolean = false, val scores: List<DefenderScore> = emptyList())

    @Serializable
    private data class Entry(val difficulty: String, val name: String, val handle: String, val score: Long, val wave: Int)

    @Serializable
    private data class Posted(val ok: Boolean = false, val rank: Int? = null)

    /**
     * Posts a finished game to the board at [difficulty] under [name] and the device's stable
     * [handle]; returns the score's rank there, or null when the board refused it or was unreachable.
     */
    suspend fun submit(difficulty: String, name: String, handle: String, score: Long, wave: Int): Int? = withContext(Dispatchers.IO) {
        runCatching {
            val body = ApiClient.json.encodeToString(Entry.serializer(), Entry(difficulty, name, handle, score, wave))
                .toRequestBody("application/json".toMediaType())
            ApiClient.http.newCall(Request.Builder().url(ApiClient.url(PATH)).post(body).build()).execute().use { r ->
                val text = r.body?.string()
                if (!r.isSuccessful || text == null) return@use null
                ApiClient.json.decodeFromString(Posted.serializer(), text).takeIf { it.ok }?.rank
            }
        }.getOrNull()
    }

    /** Best scores at [difficulty] ("EASY", "NORMAL", "HARD"), best first; empty when unreachable. */
    suspend fun board(difficulty: String): List<DefenderScore> = withContext(Dispatchers.IO) {
        runCatching {
            val url = ApiClient.url(PATH) + "?difficulty=" + URLEncoder.encode(difficulty, "UTF-8")
            ApiClient.http.newCall(Request.Builder().url(url).get().build()).execute().use { r ->
                val body = r.body?.string()
                if (!r.isSuccessful || body == null) return@use emptyList()
                ApiClient.json.decodeFromString(Board.serializer(), body).takeIf { it.ok }?.scores.orEmpty()
            }
        }.getOrDefault(emptyList())
    }
}
