package com.dalvitor.pyblock.data.assistant

/** Scam-check verdict: a [risk] level, the [kind] of scam and the [reason] given. */
data class ScamVerdict(
    val risk: String,
    val kind: String,
    val reason: String,
)
