package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draw callback that renders the waveform held in `bytes`. */
internal class WaveformDrawer(
    private val bytes: ByteArray,
    private val size: Float,
    private val color1: Long,
    private val color2: Long,
) : (DrawScope) -> Unit {
    /**
     * Each draw delegates to drawWaveform with the four values held since construction; nothing is
     * recomputed per frame.
     */
    override fun invoke(scope: DrawScope) = drawWaveform(bytes, size, color1, color2, scope)
}
