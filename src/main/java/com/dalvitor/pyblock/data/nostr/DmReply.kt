package com.dalvitor.pyblock.data.nostr

import com.dalvitor.pyblock.data.chat.StickerID
import com.dalvitor.pyblock.data.chat.VoiceNote
import com.dalvitor.pyblock.data.util.PaymentUri
import java.net.URI

/**
 * DM replies. A reply rumor carries an `["e", <parent id>, "", "reply"]` tag.
 * The parent is referenced only by its event id, never by its text, and the
 * receiver resolves that id against the messages it already has ([find]).
 * An unknown id resolves to null rather than an error.
 */
object DmReply {

    /** The marker making an `e` tag a *reply*. */
    const val MARKER = "reply"

    /** The reply tag to attach to an outgoing rumor answering [parent]. */
    fun tag(parent: String): List<String> =
        listOf("e", parent.lowercase(), "", MARKER)

    /** A syntactically sane event id. Anything else in an `e` slot is ignored. */
    fun isId(s: String): Boolean =
        s.length == 64 && s.all { (it in '0'..'9') || (it in 'a'..'f') || (it in 'A'..'F') }

    /**
     * The event id a tagged message points at, or null. Only DM kinds 14 and 4
     * carry replies. An `e` tag with the reply marker wins; otherwise a bare
     * `e` tag of two or three items is taken. A four-item tag with any other
     * marker (a mention) is not a reply.
     */
    fun parent(tags: List<List<String>>, kind: Int, selfId: String? = null): String? {
        // Any other kind never carries a reply, whatever its tags.
        if (kind != 14 && kind != 4) return null
        val marked = tags.firstOrNull {
            // The size check guards the it[3] index. A marked tag with a malformed id is skipped
            // here, so a well-formed bare tag can still be taken.
            it.size >= 4 && it[0] == "e" && it[3] == MARKER && isId(it[1])
        }
        val bare = tags.firstOrNull {
            (it.size == 2 || it.size == 3) && it[0] == "e" && isId(it[1])
        }
        // A reply-marked tag wins over a bare one wherever it sits in the list. The id is
        // lowercased because find compares it with stored ids unchanged.
        val candidate = (marked ?: bare ?: return null)[1].lowercase()
        // A message pointing at itself is not treated as a reply.
        if (selfId != null && selfId.lowercase() == candidate) return null
        return candidate
    }

    /**
     * The tags of a rumor, in a fixed order: the reply tag, then the
     * expiration tag, then the ratchet tags.
     */
    fun rumorTags(
        parent: String?,
        expiration: Long?,
        ratchet: List<List<String>> = emptyList(),
    ): List<List<String>> =
        (parent?.let { listOf(tag(it)) } ?: emptyList()) +
            (expiration?.let { listOf(Ephemeral.expirationTag(it)) } ?: emptyList()) +
            ratchet

    /**
     * Bookkeeping inside a conversation rather than a message in it: a
     * filesystem-reset line, or anything whose id is not a valid event id.
     * Such a message can never be a reply parent.
     */
    fun isSystem(m: DMMessage): Boolean =
        !isId(m.id) || DmFsReset.isAnyLine(m.text)

    /**
     * Resolve a parent id to a message in the conversation. Null is the
     * normal case, not an error — unknown, or a system line.
     */
    fun find(parent: String, list: List<DMMessage>): DMMessage? {
        val id = parent.lowercase()
        // A valid-looking id still fails to resolve when its message is an fs-reset line. Ids are
        // compared as stored, so only a lowercase stored id can match.
        return list.firstOrNull { it.id == id && !isSystem(it) }
    }

    /** What gets quoted: the parent's first line, trimmed. */
    fun firstLine(text: String): String =
        text.trim().lines().firstOrNull()?.trim() ?: ""

    /** Whether a message may be replied to: not a system line and not a timer marker. */
    fun answerable(m: DMMessage): Boolean =
        !isSystem(m) && Ephemeral.parse(m.text) == null

    /**
     * Whether a message is a stand-alone https image URL on an allowed host,
     * with an image file extension.
     */
    private fun imageLink(text: String): Boolean {
        val url = text.trim()
        if (url.contains(' ') || url.contains('\n') || !url.startsWith("https://")) return false
        // A URI that fails to parse, or has no host, counts as not an image link.
        val host = runCatching { URI(url).host }.getOrNull() ?: return false
        val ext = url.substringBefore('?').substringAfterLast('.', "").lowercase()
        return host in ChatMedia.allowedHosts &&
            ext in setOf("jpg", "jpeg", "png", "gif", "webp", "heic")
    }

    /** What a reply shows of its parent, derived from the parent's text. */
    sealed class Kind {
        /** System line: nothing to quote. */
        object Other : Kind()

        /** A payment/invoice message — a label, not its contents. */
        object Payment : Kind()
        /**
         * Photo covers in-app image links, anything DMCrypto.parse accepts, and allowed https
         * image URLs.
         */
        object Photo : Kind()
        object Sticker : Kind()
        object Voice : Kind()

        /** The first line of text. */
        data class Text(val line: String) : Kind()
    }

    /**
     * The first matching branch wins. The specific "pyblock:" prefixes must stay above the general
     * "pyblock:" branch, or photos and payments would fall through to Other.
     */
    fun kind(text: String): Kind = when {
        StickerID.isSticker(text) -> Kind.Sticker
        VoiceNote.isMarker(text) -> Kind.Voice
        text.startsWith("pyblock:eimg?") || text.startsWith("pyblock:img?") -> Kind.Photo
        DMCrypto.parse(text) != null -> Kind.Photo
        imageLink(text) -> Kind.Photo
        PaymentUri.parse(text) != null ||
            text.startsWith("pyblock:paid?") || text.startsWith("pyblock:ln") -> Kind.Payment
        text.startsWith("pyblock:") -> Kind.Other
        else -> Kind.Text(firstLine(text))
    }
}
