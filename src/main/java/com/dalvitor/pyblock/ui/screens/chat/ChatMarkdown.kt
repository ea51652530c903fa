package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import java.net.URI

object ChatMarkdown {
    // `AnnotatedString` is immutable; identical (body, link color) pairs return the
    // same instance, so laying out a message again is a map read, not a re-parse.
    private val cache = object : LinkedHashMap<String, AnnotatedString>(256, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, AnnotatedString>): Boolean {
            return size > 2000
        }
    }

    /**
     * Locked because, in access order, even getOrPut's read reorders the map. The NUL separator
     * keeps bodies ending in digits apart: "a1" with color 23 and "a" with color 123 give
     * different keys.
     */
    fun safeCached(s: String, link: Color): AnnotatedString = synchronized(cache) {
        val key = s + "\u0000" + link.value.toString()
        cache.getOrPut(key) { safe(s, link) }
    }

    fun safe(s: String, link: Color): AnnotatedString = buildAnnotatedString {
        appendInline(s, link)
    }

    private fun androidx.compose.ui.text.AnnotatedString.Builder.appendInline(
        s: String,
        linkColor: Color
    ) {
        val buf = StringBuilder()
        var i = 0

        fun flush() {
            if (buf.isNotEmpty()) {
                append(buf.toString()); buf.setLength(0)
            }
        }

        while (i < s.length) {
            val c = s[i]
            // Backslash escape for punctuation.
            if (c == '\\' && i + 1 < s.length && s[i + 1] in PUNCT) {
                buf.append(s[i + 1]); i += 2; continue
            }
            // Inline code spans: match equal-length backtick runs (`x`, ``x``).
            if (c == '`') {
                val run = runLen(s, i, '`')
                val fence = "`".repeat(run)
                val end = findFence(s, i + run, run)
                // Needs a closing run and non-empty content. Otherwise a single backtick falls
                // through as text and the next one is tried with a shorter run.
                if (end > i + run) {
                    flush()
                    withStyle(SpanStyle(background = linkColor.copy(alpha = 0.12f))) {
                        append(
                            s.substring(
                                i + run,
                                end
                            )
                        )
                    }; i = end + run; continue
                }
            }
            // [label](url) — https host only; anything else renders as text + raw target.
            if (c == '[') {
                // find scans ahead, so only a match starting exactly at i is used.
                val m = LINK.find(s, i)?.takeIf { it.range.first == i }
                if (m != null) {
                    flush()
                    // The label is appended as-is, with no emphasis parsing; angle brackets around
                    // the target are stripped.
                    appendLink(m.groupValues[1], m.groupValues[2].trim().removeSurrounding("<", ">"), linkColor)
                    i = m.range.last + 1
                    continue
                }
            }
            // <scheme:...> autolink.
            if (c == '<') {
                val m = AUTOLINK.find(s, i)?.takeIf { it.range.first == i }
                if (m != null) {
                    flush()
                    val url = m.groupValues[1]
                    appendLink(url, url, linkColor)
                    i = m.range.last + 1
                    continue
                }
            }
            // Emphasis: **bold**, *italic*/_italic_, ~~strike~~. Only when a closing
            // delimiter exists, so unmatched runs stay literal.
            if (c == '*' || c == '_' || c == '~') {
                val run = runLen(s, i, c)
                // A run of three or more '*' or '_' opens bold. "***x***" becomes bold around
                // "*x*", which the recursive call then italicises.
                val n = when {
                    // Tildes strike only in pairs; a single or triple '~' stays literal.
                    c == '~' -> if (run == 2) 2 else 0
                    run >= 2 -> 2
                    else -> 1
                }
                if (n > 0 && opens(s, i, n, c)) {
                    val close = findClose(s, i + n, c, n)
                    if (close > i + n) {
                        flush()
                        val style = when {
                            c == '~' -> SpanStyle(textDecoration = TextDecoration.LineThrough)
                            n == 2 -> SpanStyle(fontWeight = FontWeight.ExtraBold)
                            else -> SpanStyle(fontStyle = FontStyle.Italic)
                        }
                        // Recursing lets links, code and other emphasis nest inside the span.
                        withStyle(style) { appendInline(s.substring(i + n, close), linkColor) }
                        i = close + n
                        continue
                    }
                }
                // The whole unmatched run goes out literally, so no shorter delimiter is taken
                // from inside it.
                buf.append(s, i, i + run)
                i += run
                continue
            }
            buf.append(c); i++
        }
        flush()
    }

    private fun androidx.compose.ui.text.AnnotatedString.Builder.appendLink(
        label: String,
        raw: String,
        linkColor: Color
    ) {
        val uri = runCatching { URI(raw) }.getOrNull()
        // host is null for opaque or host-less URIs such as "https:foo", and those render as text.
        val https = uri?.scheme?.lowercase() == "https" && !uri?.host.isNullOrEmpty()
        if (!https) {
            // Non-https (or malformed): plain text plus the visible raw target, never a hidden link.
            append(label)
            if (label != raw) {
                // The shown target is capped at 80 characters, with "…" marking a cut.
                append(" ⟨${raw.take(80)}${if (raw.length > 80) "…" else ""}⟩")
            }
            return
        }
        withLink(
            LinkAnnotation.Url(
                url = raw,
                styles = TextLinkStyles(
                    style = SpanStyle(
                        color = linkColor,
                        textDecoration = TextDecoration.Underline
                    )
                )
            )
        ) { append(label) }
        // Show the host inline whenever the label hides it, so the sender can't mask
        // the destination behind friendly text.
        if (label.lowercase() != raw.lowercase() && label.lowercase() != uri?.host?.lowercase()) {
            append(" ⟨${uri?.host}⟩")
        }
    }

    private fun runLen(s: String, i: Int, c: Char): Int {
        var n = 0; while (i + n < s.length && s[i + n] == c) n++; return n
    }

    // Index of the next backtick run of exactly r chars at or after from, or -1.
    private fun findFence(s: String, from: Int, r: Int): Int {
        var j = s.indexOf('`', from)
        while (j >= 0) {
            val n = runLen(s, j, '`')
            if (n == r) return j
            j = s.indexOf('`', j + n)
        }
        return -1
    }

    // A delimiter opens emphasis only when followed by a non-space char, and for
    // `_` we require it not be mid-word (avoids snake_case).
    private fun opens(s: String, i: Int, n: Int, c: Char): Boolean {
        val after = s.getOrNull(i + n) ?: return false
        if (after.isWhitespace()) return false
        if (c == '_') {
            val before = s.getOrNull(i - 1)
            if (before != null && before.isLetterOrDigit()) return false
        }
        return true
    }

    // Find the next delimiter run of the same char, at least n long, that closes the span,
    // skipping inline code and escaped chars. Returns index to close at (exclusive start), or -1.
    private fun findClose(s: String, from: Int, c: Char, n: Int): Int {
        var j = from
        while (j < s.length) {
            when {
                // Skips the escaped char; overshooting the end just stops the loop.
                s[j] == '\\' -> j += 2
                s[j] == '`' -> {
                    val r = runLen(s, j, '`'); val end = findFence(s, j + r, r)
                    // An unclosed backtick run skips only one char.
                    j = if (end > 0) end + r else j + 1
                }

                s[j] == c -> {
                    val run = runLen(s, j, c)
                    // j is never 0 here, because from = i + n with n ≥ 1.
                    val notSpaceBefore = !s[j - 1].isWhitespace()
                    val notJoinedAfter =
                        c != '_' || !(s.getOrNull(j + run)?.isLetterOrDigit() ?: false)
                    if (run >= n && notSpaceBefore && notJoinedAfter && (c != '~' || run == 2)) {
                        // The last n chars of the run close the span, so extras stay in the
                        // content. With n = 1, "*a**" closes at 3 and italicises "a*".
                        return j + run - n
                    } else j += run
                }

                else -> j++
            }
        }
        return -1
    }

    /**
     * Label excludes brackets and newlines. The target is either free of parentheses and
     * whitespace, or wrapped in <...>.
     */
    private val LINK = Regex("\\[([^\\[\\]\\n]+)]\\(([^()\\s]+|<[^<>\\n]+>)\\)")
    /**
     * The scheme is 2–32 chars starting with a letter, so "<a:b>" is not an autolink.
     */
    private val AUTOLINK = Regex("<([a-zA-Z][a-zA-Z0-9+.\\-]{1,31}:[^<>\\s]+)>")
    private const val PUNCT = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~"
}
