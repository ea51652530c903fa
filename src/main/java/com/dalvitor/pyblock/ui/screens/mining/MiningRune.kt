/*
 * Defines five rune glyphs as line segments on a 100x100 grid.
 */
package com.dalvitor.pyblock.ui.screens.mining

/** Rune glyphs as line segments on a 100x100 grid. */
enum class MiningRune(val segments: List<FloatArray>) {
    /**
     * Every coordinate in these glyphs lies between 10 and 90, inside the 100x100 grid.
     */
    DAGAZ(seg(26, 14, 26, 86, 74, 14, 74, 86, 26, 14, 74, 86, 74, 14, 26, 86)),
    ANSUZ(seg(45, 10, 45, 90, 45, 14, 76, 34, 45, 36, 76, 56)),
    RAIDHO(seg(35, 10, 35, 90, 35, 10, 66, 30, 66, 30, 35, 50, 35, 50, 70, 90)),
    SOWILO(seg(66, 10, 36, 40, 36, 40, 66, 60, 66, 60, 36, 90)),
    MANNAZ(seg(30, 10, 30, 90, 70, 10, 70, 90, 30, 10, 70, 50, 70, 10, 30, 50));
}
