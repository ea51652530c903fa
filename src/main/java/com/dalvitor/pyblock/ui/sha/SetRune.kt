package com.dalvitor.pyblock.ui.sha

import com.dalvitor.pyblock.ui.stickers.s

/**
 * The Settings page glyphs — Elder Futhark runes drawn as vector line segments (never a text
 * font). Each rune is a list of line segments built by [s].
 */
internal enum class SetRune(val segments: List<FloatArray>) {
    /** Membership (Sowilo). */
    SOWILO(s(66, 10, 36, 40, 36, 40, 66, 60, 66, 60, 36, 90)),

    /** Security (Algiz). */
    ALGIZ(s(50, 36, 50, 90, 50, 36, 30, 12, 50, 36, 70, 12)),

    /** Wallet (Fehu). */
    FEHU(s(50, 10, 50, 90, 50, 30, 76, 14, 50, 50, 76, 34)),

    /** Chat (Ansuz). */
    ANSUZ(s(45, 10, 45, 90, 45, 14, 76, 34, 45, 36, 76, 56)),

    /** Assistant (Kenaz). */
    KENAZ(s(66, 10, 34, 50, 34, 50, 66, 90)),

    /** Connection (Raidho). */
    RAIDHO(s(35, 10, 35, 90, 35, 10, 66, 30, 66, 30, 35, 50, 35, 50, 70, 90)),

    /** Appearance (Wunjo). */
    WUNJO(s(35, 10, 35, 90, 35, 10, 66, 30, 66, 30, 35, 50)),

    /** Mesh (Ehwaz). */
    EHWAZ(
        s(
            30, 10, 30, 90, 70, 10, 70, 90, 30, 10, 50, 40, 50, 40, 70, 10,
        ),
    ),

    /** About (Othala). */
    OTHALA(
        s(
            50, 12, 70, 36, 70, 36, 50, 60, 50, 60, 30, 36, 30, 36, 50, 12, 43, 52, 24, 88, 57, 52,
            76, 88,
        ),
    ),
    /**
     * Every list above has a multiple of four numbers, all between 10 and 90; new runes keep that
     * form.
     */
    ;
}
