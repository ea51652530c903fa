package com.dalvitor.pyblock.data.nostr

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Lenient parsing also accepts non-strict JSON such as unquoted keys.
 */
internal val guardJson = Json { ignoreUnknownKeys = true; isLenient = true }

// Parse a JSON string to an object, or null when it isn't JSON / isn't one.
internal fun jsonObj(s: String?): JsonObject? =
    runCatching { s?.let { guardJson.parseToJsonElement(it).jsonObject } }.getOrNull()
