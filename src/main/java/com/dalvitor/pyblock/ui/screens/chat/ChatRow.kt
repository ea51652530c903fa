package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.nostr.NostrEvent

/** Row in the rendered chat list. */
internal data class ChatRow(
    val m: NostrEvent, val header: Boolean, val day: Long?, val newLine: Boolean,
)
