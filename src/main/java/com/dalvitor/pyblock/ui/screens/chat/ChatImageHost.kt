/*
 * Checks image URLs against the host set from ChatMedia. Only https URLs whose lowercased host is
 * in that set pass.
 */
package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.nostr.ChatMedia
import java.net.URI

object ChatImageHost {
    private val allowed: Set<String> = ChatMedia.allowedHosts

    fun isAllowed(raw: String): Boolean {
        val uri = runCatching { URI(raw) }.getOrElse { return false }
        if (uri.scheme != "https") return false
        val host = uri.host?.lowercase() ?: return false
        return host in allowed
    }

    /**
     * Returns the URL only for image share messages that fail isAllowed, and null otherwise.
     */
    fun foreignImageURL(content: String): String? =
        (ChatShareMsg.parse(content) as? ChatShareMsg.Image)
            ?.url?.takeIf { !isAllowed(it) }
}
