/*
 * Turns raw profile text into short, single-line display names. fromProfile parses the JSON, tries
 * display_name and then name, and passes each through sanitize. shortNpub gives a shortened
 * encoded key.
 */
package com.dalvitor.pyblock.data.nostr

import kotlinx.serialization.json.JsonPrimitive

object NameRules {
    const val MAX = 32

    /** Strips whitespace/control/invisible chars, flattens whitespace to single
     *  spaces, and caps at [MAX] code points ending with "…". */
    fun sanitize(raw: String?): String {
        if (raw == null) return ""
        val sb = StringBuilder()
        var i = 0; var prevSpace = false
        while (i < raw.length) {
            // Advances by code point, so surrogate pairs stay whole and the length cap counts
            // characters, not UTF-16 units.
            val cp = Character.codePointAt(raw, i); i += Character.charCount(cp)
            if (cp == '\n'.code || cp == '\r'.code || cp == '\t'.code || Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                prevSpace = true; continue
            }
            if (invisible(cp)) continue
            // Whitespace runs collapse into one space, and leading whitespace adds nothing because
            // the builder is still empty.
            if (prevSpace && sb.isNotEmpty()) sb.append(' ')
            prevSpace = false
            sb.appendCodePoint(cp)
        }
        var s = sb.toString().trim()
        if (s.codePointCount(0, s.length) > MAX) {
            // For example, 40 code points keep the first 32 plus "…", giving 33.
            s = s.substring(0, s.offsetByCodePoints(0, MAX)) + "…"
        }
        return s
    }

    /** Profile JSON -> display name, or null. Prefers display_name then name. */
    fun fromProfile(content: String): String? {
        val o = jsonObj(content) ?: return null
        // Missing or non-string values give null, which sanitize turns into "", so the lookup
        // falls through to name.
        fun v(k: String) = runCatching { (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content }.getOrNull()
        val d = sanitize(v("display_name"))
        val n = if (d.isNotEmpty()) d else sanitize(v("name"))
        return n.ifEmpty { null }
    }

    fun shortNpub(pubkey: String): String {
        val n = runCatching { Nostr.npub(pubkey) }.getOrDefault("")
        // A 63-character encoding becomes 12 + "…" + 6 = 19 characters. If the encoding fails, the
        // result is "".
        return if (n.length > 18) n.take(12) + "…" + n.takeLast(6) else n
    }

    /**
     * These code points are dropped entirely, whereas whitespace becomes a separator.
     */
    private fun invisible(cp: Int): Boolean =
        (cp in 0x00..0x1F) || (cp in 0x7F..0x9F) ||
        cp == 0x00AD || cp == 0x061C || cp == 0x180E ||
        (cp in 0x200B..0x200F) || (cp in 0x202A..0x202E) ||
        (cp in 0x2060..0x2064) || (cp in 0x2066..0x206F) ||
        cp == 0xFEFF
}
