/*
 * Holds decoded pixels as either one still bitmap or animation frames with per-frame delays. The
 * companion builds it from DecodeContract frames, and byteCount sizes it in the decoded-picture
 * LRU.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.dalvitor.pyblock.data.chat.DecodeContract
import java.nio.ByteBuffer

class ChatPic(val still: ImageBitmap?, val frames: List<ImageBitmap>? = null, val delaysMs: IntArray? = null) {
    /**
     * Counts four bytes per pixel (ARGB_8888), so a 100×50 bitmap adds 20,000.
     */
    val byteCount: Int =
        (still?.let { it.width * it.height * 4 } ?: 0) +
                (frames?.sumOf { it.width * it.height * 4 } ?: 0)

    companion object {
        fun of(f: DecodeContract.Frames): ChatPic {
            val bitmaps = f.pixels.map { bytes ->
                Bitmap.createBitmap(f.width, f.height, Bitmap.Config.ARGB_8888).apply {
                    copyPixelsFromBuffer(ByteBuffer.wrap(bytes))
                }.asImageBitmap()
            }
            // A single frame becomes a still and its delay is dropped. Several frames keep their
            // delays as an animation.
            return if (bitmaps.size == 1) ChatPic(still = bitmaps[0])
            else ChatPic(still = null, frames = bitmaps, delaysMs = f.delaysMs)
        }
    }
}
