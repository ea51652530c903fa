package com.dalvitor.pyblock.data.assistant

/** Send-transparency note: a [headline] followed by its bullet [points]. */
data class SendNote(
    val headline: String,
    val points: List<String>,
)
