/*
 * Holds the fifteen color roles that a sticker painter uses. Each role is a 24-bit 0xRRGGBB value
 * kept in a Long. There is one ready-made palette for each of the two brands, and StickerArt pairs
 * each one with its brand's painter.
 */
package com.dalvitor.pyblock.ui.stickers

/** Per-brand sticker palette. */
class ArtPalette(  // Colors as 0xRRGGBB.
    val pp: Long, val hero: Long, val ok: Long, val warn: Long, val datum: Long, val wave: Long,
    val danger: Long, val faint: Long, val ppDim: Long, val ppLight: Long, val ppDark: Long,
    val rim: Long, val ppMid: Long, val inkDeep: Long, val crater: Long,
) {
    companion object {
        /**
         * The palette for the BLAKE brand. Its datum and wave colors match SHA's, and the other
         * thirteen roles differ.
         */
        val BLAKE = ArtPalette(
            pp = 0xB96BFF, hero = 0xEFE6FB, ok = 0x2FD968, warn = 0xE0B035, datum = 0xFF8A3D,
            wave = 0x35C7E0, danger = 0xE0556A, faint = 0x5C4A6A,
            ppDim = 0x8F6FD0, ppLight = 0xD9B3FF, ppDark = 0x6E3BA8,
            rim = 0x4B2380, ppMid = 0x7A3CC8, inkDeep = 0x1A0B2A, crater = 0xCFC2E0,
        )
        /**
         * The palette for the SHA brand, used by StickerArt's SHA painter.
         */
        val SHA = ArtPalette(
            pp = 0x7C5CFF, hero = 0xE9E7F4, ok = 0x3DDC97, warn = 0xF0A44A, datum = 0xFF8A3D,
            wave = 0x35C7E0, danger = 0xF2617A, faint = 0x514A6A,
            ppDim = 0x8B85A6, ppLight = 0xC0B3FF, ppDark = 0x4A3BA8,
            rim = 0x2C2380, ppMid = 0x4B3CC8, inkDeep = 0x100B2A, crater = 0xC5C2E0,
        )
    }
}
