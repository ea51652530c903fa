package com.dalvitor.pyblock.data.chat

/**
 * An RGBA color with components in 0..1, a color-token palette and a hex color parser.
 * Pure (no Compose/Android), so JVM tests pin the resolution rules.
 */
data class SColor(val r: Double, val g: Double, val b: Double, val a: Double = 1.0) {
    fun lerp(o: SColor, f: Double): SColor =
        SColor(r + (o.r - r) * f, g + (o.g - g) * f, b + (o.b - b) * f, a + (o.a - a) * f)

    /** 0xAARRGGBB; [alpha] multiplies the color's own alpha. */
    fun argb(alpha: Double = 1.0): Int {
        // Values are clamped to 0..1 and then rounded to the nearest step, so 0.5 becomes 128 and
        // anything above 1 becomes 255.
        fun ch(v: Double) = (v.coerceIn(0.0, 1.0) * 255 + 0.5).toInt()
        return (ch(a * alpha) shl 24) or (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
    }

    companion object {
        /**
         * Only the low 24 bits are read, so any alpha byte in h is ignored and the result is
         * opaque.
         */
        fun hex(h: Long): SColor =
            SColor(((h shr 16) and 0xFF) / 255.0, ((h shr 8) and 0xFF) / 255.0, (h and 0xFF) / 255.0)

        val PP = hex(0xB96BFF)
        val HERO = hex(0xEFE6FB)

        // Named color tokens as 0xRRGGBB.
        val palette: Map<String, Long> = mapOf(
            "pp" to 0xB96BFFL, "ppDim" to 0x8F6FD0L, "hero" to 0xEFE6FBL, "ok" to 0x2FD968L,
            "warn" to 0xE0B035L, "danger" to 0xE0556AL, "wave" to 0x35C7E0L, "datum" to 0xFF8A3DL,
            "sun" to 0xFFB020L, "fire" to 0xFF6A1AL, "white" to 0xFFFFFFL, "ink" to 0x0B0610L,
            "bg" to 0x000000L, "faint" to 0x8A7899L, "faintLine" to 0x5C4A6AL,
        )

        /** Resolves a color token: a palette name, or #rrggbb / #rrggbbaa — null if
         *  unrecognized. [pal] defaults to [palette]. */
        fun parse(s: String, pal: Map<String, Long> = palette): SColor? {
            // Palette names are checked before hex and matched case-sensitively.
            pal[s]?.let { return hex(it) }
            if (s.startsWith("#") && (s.length == 7 || s.length == 9)) {
                s.substring(1).toLongOrNull(16)?.let {
                    if (s.length == 7) return hex(it)
                    // The low byte is alpha. For example, "#FF000080" gives red with alpha 128/255
                    // ≈ 0.502.
                    return hex(it shr 8).copy(a = (it and 0xFF) / 255.0)
                }
            }
            return null
        }
    }
}
