package com.dalvitor.pyblock.data.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

object BlocksFeed {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        // Null or mismatched values fall back to the property's default instead of failing the
        // block.
        coerceInputValues = true
    }

    /**
     * All SHA-256 blocks merged from:
     *   1. The public feed's "blocks" array
     *   2. The WVBLOCK chain
     *
     * Deduplicated by height; public feed wins on conflict.
     */
    fun sha256(
        feed: JsonObject?,
        wavicles: List<WvBlock> = emptyList()
    ): List<FoundBlock> {
        // Public feed
        val public = feed
            ?.let { runCatching { it["blocks"] as? JsonArray }.getOrNull() }
            ?.mapNotNull { element ->
                runCatching {
                    // Each block decodes on its own, so one malformed entry is dropped without
                    // losing the rest.
                    json.decodeFromJsonElement(FoundBlock.serializer(), element)
                }.getOrNull()
            }
            .orEmpty()
            .filter { it.isSha256 && it.height > 0 }

        // WVBLOCK chain
        val wv = wavicles.mapNotNull { w ->
            val h = w.height ?: return@mapNotNull null
            // These come after the public entries, so distinctBy keeps the public block when both
            // share a height.
            FoundBlock(
                height = h,
                miner = "WAVICLES",
                source = "DATUM",
                valid = true,
                dateTime = w.ts?.toInt(),
                result = "sha256",
                pool = "wavicles"
            )
        }

        // Merge + dedup — newest first
        return (public + wv)
            .distinctBy { it.height }
            .sortedByDescending { it.height }
    }
}
