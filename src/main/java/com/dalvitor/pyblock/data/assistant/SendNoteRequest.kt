package com.dalvitor.pyblock.data.assistant

/** Input for drafting a [SendNote]. */
data class SendNoteRequest(
    val dataBlock: String,
)
