package com.dalvitor.pyblock.data.assistant

/** Per-stage token counts and timings from one generation. */
data class Timing(
    val cachedTokens: Long,
    val promptTokens: Long,
    val promptMs: Long,
    val genTokens: Long,
    val genMs: Long,
    val setupMs: Long,
)
