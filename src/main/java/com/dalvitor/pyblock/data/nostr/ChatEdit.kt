package com.dalvitor.pyblock.data.nostr

/** A chat message edit by [author] at [at] with the new [content]. */
data class ChatEdit(val id: String, val author: String, val at: Long, val content: String)
