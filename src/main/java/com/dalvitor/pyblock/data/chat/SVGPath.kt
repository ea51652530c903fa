/*
 * Parses SVG path data into an SPath by feeding a Builder while tracking the current point, the
 * subpath start and the last control point. Numbers come from a small lexer, and coordinates are
 * resolved to absolute before they are stored. Numbers with no command letter before them reuse
 * the previous command. Any lexing or command failure returns null straight away instead of a
 * partial path.
 */
package com.dalvitor.pyblock.data.chat

/**
 * SVG `d` path parser straight into an [SPath]. Absolute + relative M L H V C S Q T Z;
 * any other command (arcs included) or a malformed number makes the whole parse null.
 */
object SVGPath {

    /**
     * Returns null for blank or separator-only input too, since the builder then stays empty.
     */
    fun parse(d: String): SPath? {
        val b = SPath.Builder()
        var pos = 0
        // cx/cy is the current point; sx/sy is the subpath start that Z returns to.
        var cx = 0.0; var cy = 0.0; var sx = 0.0; var sy = 0.0
        // hasQ/hasC record whether lastCX/lastCY came from a quadratic or a cubic, so T and S
        // reflect only a matching kind. pcmd is the command reused for bare numbers.
        var lastCX = 0.0; var lastCY = 0.0; var hasQ = false; var hasC = false
        var pcmd = ' '

        // Commas count as whitespace, so "1,,2" lexes as two numbers.
        fun skip() {
            while (pos < d.length && (d[pos] == ' ' || d[pos] == ',' || d[pos] == '\t' || d[pos] == '\n' || d[pos] == '\r')) pos++
        }

        /** One SVG number: `+ - digits . exponent`, at most one dot — `.5.5` lexes
         * `.5` `.5`, `3.5.2` lexes `3.5` `.2`. Cursor restores on failure. */
        fun number(): Double? {
            skip(); val st = pos
            if (pos < d.length && (d[pos] == '+' || d[pos] == '-')) pos++
            var dot = false; var digits = false
            while (pos < d.length) {
                val ch = d[pos]
                if (ch in '0'..'9') { pos++; digits = true; continue }
                // A second dot ends the number and starts the next one.
                if (ch == '.' && !dot) { pos++; dot = true; continue }
                break
            }
            // Exponent only with digits after it.
            if (digits && pos < d.length && (d[pos] == 'e' || d[pos] == 'E')) {
                // "1e5" gives 100000, but in "2e" the e stays unread and then fails as an unknown
                // command.
                var q = pos + 1
                if (q < d.length && (d[q] == '+' || d[q] == '-')) q++
                if (q < d.length && d[q] in '0'..'9') { pos = q; while (pos < d.length && d[pos] in '0'..'9') pos++ }
            }
            // A lone sign or dot such as "-." has no digits, so the cursor rewinds.
            if (!digits) { pos = st; return null }
            return d.substring(st, pos).toDoubleOrNull()
        }

        /** A coordinate PAIR (two numbers = one point), relative to the current point when [rel]. */
        fun pt(rel: Boolean): Pair<Double, Double>? {
            val x = number() ?: return null
            val y = number() ?: return null
            // Relative pairs offset from cx/cy as it was before this segment; the caller updates
            // cx/cy only afterwards.
            return if (rel) cx + x to cy + y else x to y
        }

        while (true) {
            skip(); if (pos >= d.length) break
            val c = d[pos]
            // "L1 2 3 4" draws two lines. After M the implicit command becomes L or l.
            val cmd = if (c in 'A'..'Z' || c in 'a'..'z') { pos++; c } else pcmd
            // Numbers before any command letter fail.
            if (cmd == ' ') return null
            val rel = cmd in 'a'..'z'
            // For T and S, the first control point reflects the stored one about the current
            // point, e.g. cx=10, lastCX=4 gives 16. Z rejects numbers that follow it, because then
            // c is not the letter.
            when (cmd.uppercaseChar()) {
                'M' -> { val p = pt(rel) ?: return null; b.move(p.first, p.second); cx = p.first; cy = p.second; sx = cx; sy = cy; hasQ = false; hasC = false; pcmd = if (rel) 'l' else 'L' }
                'L' -> { val p = pt(rel) ?: return null; b.line(p.first, p.second); cx = p.first; cy = p.second; hasQ = false; hasC = false; pcmd = cmd }
                'H' -> { val x = number() ?: return null; cx = if (rel) cx + x else x; b.line(cx, cy); hasQ = false; hasC = false; pcmd = cmd }
                'V' -> { val y = number() ?: return null; cy = if (rel) cy + y else y; b.line(cx, cy); hasQ = false; hasC = false; pcmd = cmd }
                'Q' -> { val p1 = pt(rel) ?: return null; val p = pt(rel) ?: return null; b.quad(p1.first, p1.second, p.first, p.second); lastCX = p1.first; lastCY = p1.second; hasQ = true; hasC = false; cx = p.first; cy = p.second; pcmd = cmd }
                'T' -> { val x1 = if (hasQ) 2 * cx - lastCX else cx; val y1 = if (hasQ) 2 * cy - lastCY else cy; val p = pt(rel) ?: return null; b.quad(x1, y1, p.first, p.second); lastCX = x1; lastCY = y1; hasQ = true; hasC = false; cx = p.first; cy = p.second; pcmd = cmd }
                'C' -> { val p1 = pt(rel) ?: return null; val p2 = pt(rel) ?: return null; val p = pt(rel) ?: return null; b.cubic(p1.first, p1.second, p2.first, p2.second, p.first, p.second); lastCX = p2.first; lastCY = p2.second; hasQ = false; hasC = true; cx = p.first; cy = p.second; pcmd = cmd }
                'S' -> { val x1 = if (hasC) 2 * cx - lastCX else cx; val y1 = if (hasC) 2 * cy - lastCY else cy; val p2 = pt(rel) ?: return null; val p = pt(rel) ?: return null; b.cubic(x1, y1, p2.first, p2.second, p.first, p.second); lastCX = p2.first; lastCY = p2.second; hasQ = false; hasC = true; cx = p.first; cy = p.second; pcmd = cmd }
                'Z' -> { if (c != cmd) return null; b.close(); cx = sx; cy = sy; hasQ = false; hasC = false; pcmd = cmd }
                else -> return null
            }
        }
        // An empty builder gives null, never an empty path.
        return if (b.isEmpty) null else b.build()
    }
}
