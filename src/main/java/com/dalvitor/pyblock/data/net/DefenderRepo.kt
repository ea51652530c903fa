package com.dalvitor.pyblock.data.net

import com.dalvitor.pyblock.data.model.DefenderScore
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.Request

/** The Node Defender leaderboard on the app's backend. */
object DefenderRepo {
    const val PATH = "/api/app/defender_board.php"

    @Serializable
    private data class Board(val ok: Boolean = false, val scores: List<DefenderScore> = emptyList())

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
