package com.dalvitor.pyblock.data.mesh

import java.text.Normalizer

/**
 * Confusable-look grouping for NICKNAMES only.
 * Two same-looking names must produce the same key so a look-alike is caught.
 */
object MeshNames {

    /**
     * Keys are lowercase because the lookup runs after lowercasing. Each string lists the
     * characters folded to that letter, including ASCII look-alikes such as '0' and '1'.
     */
    private val TABLE: Map<Char, Char> = buildMap {
        fun v(c: Char, s: String) = s.forEach { put(it, c) }
        v('a', "\u0430\u03B1"); v('b', "\u0432\u03B2"); v('c', "\u0441")
        v('d', "\u0501"); v('e', "\u0435\u03B5"); v('g', "\u0261")
        v('h', "\u043D\u04BB\u03B7")
        v('i', "\u0456\u04CF\u03B9\u0131l1|")
        v('j', "\u0458"); v('k', "\u043A\u03BA"); v('m', "\u043C\u03BC")
        v('n', "\u03BD")
        v('o', "\u043E\u03BF0")
        v('p', "\u0440\u03C1"); v('q', "\u051B"); v('s', "\u0455")
        v('t', "\u0442\u03C4"); v('w', "\u051D"); v('x', "\u0445\u03C7")
        v('y', "\u0443\u03C5"); v('z', "\u03B6")
    }

    // Invisible / display-only code points removed for DISPLAY: ALM, LRM, RLM, the bidi
    // isolates/embedding/overrides, ZWSP/ZWNJ/ZWJ, word joiner and the BOM.
    // RTL marks are dropped (not the RTL scripts themselves).
    private val DISPLAY_DROP: Set<Int> = setOf(
        0x061C, 0x200E, 0x200F,   // ALM, LRM, RLM
        0x202A, 0x202B, 0x202C, 0x202D, 0x202E, // bidi embedding/override
        0x2066, 0x2067, 0x2068, 0x2069, // bidi isolates
        0x200B, 0x200C, 0x200D,   // ZWSP, ZWNJ, ZWJ
        0x2060,                   // word joiner
        0xFEFF,                   // BOM / zero-width no-break
    )

    /** Canonical skeleton for “same-looking” checks. */
    fun skeleton(s: String): String {
        // NFKD splits accented letters into base plus combining marks and folds compatibility
        // forms, so the mark filter below leaves just the base letter.
        val nfkd = Normalizer.normalize(s, Normalizer.Form.NFKD)
        val stripped = buildString {
            var i = 0
            while (i < nfkd.length) {
                val cp = Character.codePointAt(nfkd, i)
                val t = Character.getType(cp).toByte()
                // Dropping FORMAT characters removes zero-width and bidi controls, so an invisible
                // insertion does not change the key.
                if (t != Character.NON_SPACING_MARK && t != Character.ENCLOSING_MARK &&
                    t != Character.FORMAT) appendCodePoint(cp)
                i += Character.charCount(cp)
            }
        }
        val lower = stripped.lowercase()
        val sb = StringBuilder(lower.length)
        // Lookup is per UTF-16 unit, so surrogate halves pass through unchanged.
        for (ch in lower) sb.append(TABLE[ch] ?: ch)
        // Runs after table folding, so "Rn" becomes "rn" and then "m". "rn" is replaced before
        // "vv".
        val collapsed = sb.toString().replace("rn", "m").replace("vv", "w")
        // Whitespace runs collapse to one space and ends are trimmed. Whitespace-only input yields
        // "".
        return collapsed.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * Sanitize a name for DISPLAY only. Strip invisible/RTL-mark code points and trim.
     * Identity and the skeleton are computed separately, so this does not affect
     * look-alike detection.
     */
    fun display(s: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            val cp = Character.codePointAt(s, i)
            // Steps by charCount so a surrogate pair is kept or dropped as one code point.
            if (cp in DISPLAY_DROP) { i += Character.charCount(cp); continue }
            sb.appendCodePoint(cp)
            i += Character.charCount(cp)
        }
        // Trimming after the drops also removes whitespace that a leading or trailing mark had
        // hidden.
        return sb.toString().trim()
    }
}
