package com.dalvitor.pyblock.ui.screens.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Node Defender's pixel sprites, drawn as blocks of colour. */
object DefenderSprite {
    /** A sprite as rows of pixels: '#' takes the primary colour, '+' the accent, anything else is empty. */
    class Sprite(val rows: List<String>) {
        val width = rows.maxOf { it.length }
        val height = rows.size
    }

    /** The attacker: a bank, its windows in the accent colour. */
    val BANK = Sprite(listOf(
        "    ###    ",
        "  #######  ",
        "###########",
        " #+# # #+# ",
        " #+# # #+# ",
        " # # + # # ",
        "###########",
    ))

    /** The player's node: a rack with its lights in the accent colour. */
    val NODE = Sprite(listOf(
        "#########",
        "#+#     #",
        "#########",
        "#+#     #",
        "#########",
    ))

    /** Draws [sprite] centred on ([cx], [cy]); one sprite pixel is [scale] dp square. */
    fun drawSprite(scope: DrawScope, sprite: Sprite, cx: Float, cy: Float, scale: Float, primary: Color, accent: Color) {
        val px = scale * scope.density
        val left = cx - sprite.width * px / 2
        val top = cy - sprite.height * px / 2
        sprite.rows.forEachIndexed { r, row ->
            row.forEachIndexed { c, ch ->
                val color = when (ch) { '#' -> primary; '+' -> accent; else -> null } ?: return@forEachIndexed
                scope.drawRect(color, Offset(left + c * px, top + r * px), Size(px, px))
            }
        }
    }
}
