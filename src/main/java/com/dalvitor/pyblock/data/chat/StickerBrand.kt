package com.dalvitor.pyblock.data.chat

/**
 * Brand → sticker look: tag rune, watermark mark and render palette.
 */
enum class StickerBrand(
    /** Tag rune — `[rune:<id>]` animated, `[rune:<id>:s]` static. */
    val rune: Char,
    /** Name of the brand's watermark mark. */
    val markRune: String,
    /** Render palette: colour name → 0xRRGGBB. */
    val palette: Map<String, Long>,
) {
    BLAKE('ᛒ', "berkanan", SColor.palette),
    /**
     * With map +, right-hand entries win, so these override same-named colours in SColor.palette.
     */
    SHA('ᚹ', "pmark", SColor.palette + mapOf(
        "pp" to 0x7C5CFFL, "ppDim" to 0x8B85A6L,
        "hero" to 0xE9E7F4L,
        "ok" to 0x3DDC97L, "warn" to 0xF0A44AL, "danger" to 0xF2617AL,
        "ink" to 0x0E0C16L, "bg" to 0x08070EL,
        "faint" to 0x6A6483L, "faintLine" to 0x514A6AL,
    )),
    /**
     * The semicolon ends the entry list and is required because members follow.
     */
    ;

    companion object {
        /**
         * The first match wins and an unknown rune gives null, so runes must stay distinct.
         */
        fun of(rune: Char): StickerBrand? = entries.firstOrNull { it.rune == rune }
    }

    /** The palette's `pp` colour. */
    val pp: SColor get() = SColor.hex(palette.getValue("pp"))

    /** The palette's `hero` colour. */
    val hero: SColor get() = SColor.hex(palette.getValue("hero"))

    /** Sticker tag text: `[rune:id]` when animated, `[rune:id:s]` when static. */
    fun code(id: String, animated: Boolean): String =
        if (animated) "[$rune:$id]" else "[$rune:$id:s]"
}
