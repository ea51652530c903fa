/*
 * Sends sticker drawing to one StickerPainter per brand. Each painter is built once with its
 * brand's ArtPalette and reused for every call.
 */
package com.dalvitor.pyblock.ui.stickers

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import com.dalvitor.pyblock.data.chat.StickerBrand
import com.dalvitor.pyblock.data.chat.StickerID

/** Draws sticker art with the painter for the given brand. */
object StickerArt {
    private val painters = mapOf(
        StickerBrand.BLAKE to StickerPainter(StickerBrand.BLAKE, ArtPalette.BLAKE),
        StickerBrand.SHA to StickerPainter(StickerBrand.SHA, ArtPalette.SHA),
    )

    fun draw(
        scope: DrawScope,
        s: StickerID,
        t: Double,
        spec: RobotSpec?,
        tm: TextMeasurer,
        brand: StickerBrand = StickerBrand.BLAKE,
    ) {
        // getValue throws NoSuchElementException if a brand has no painter in the map.
        painters.getValue(brand).draw(scope, s, t, spec, tm)
    }
}
