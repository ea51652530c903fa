package com.dalvitor.pyblock.ui.screens.chat

/** A message that shares something instead of text; [parse] tells it from plain text. */
sealed class ChatShareMsg {
    /** A shared picture, posted as `pyblock:img?url=<https url>`. */
    data class Image(val url: String) : ChatShareMsg()

    companion object {
        private const val IMG = "pyblock:img?url="

        /** The share [content] carries, or null for any other message. */
        fun parse(content: String): ChatShareMsg? {
            val t = content.trim()
            if (!t.startsWith(IMG)) return null
            return t.removePrefix(IMG).takeIf { it.isNotEmpty() && it.none(Char::isWhitespace) }?.let(::Image)
        }
    }
}
