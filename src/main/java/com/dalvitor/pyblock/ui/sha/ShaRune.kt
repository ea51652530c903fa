package com.dalvitor.pyblock.ui.sha

import com.dalvitor.pyblock.ui.stickers.s

// every rune is drawn as line segments with coordinates on a 0..100 grid, built by s().
enum class ShaRune(val segments: List<FloatArray>) {
    /**
     * Each rune passes its numbers as x,y pairs on the grid; WUNJO passes twelve.
     */
    WUNJO(s(35,10, 35,90, 35,10, 66,30, 66,30, 35,50)),
    HAGALAZ(s(30,10, 30,90, 70,10, 70,90, 30,36, 70,64)),
    NAUTHIZ(s(50,10, 50,90, 30,40, 70,60)),
    BERKANAN(s(30,10, 30,90, 30,10, 70,30, 70,30, 30,50, 30,50, 70,70, 70,70, 30,90)),
}
