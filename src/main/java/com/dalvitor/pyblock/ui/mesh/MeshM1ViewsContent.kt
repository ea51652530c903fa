/*
 * Turns a text, five callbacks and a mode into a Compose content lambda that hands them all to
 * meshM1ViewsContent.
 */
package com.dalvitor.pyblock.ui.mesh

import androidx.compose.runtime.Composer

class MeshM1ViewsContent(
    private val text: String,
    private val onFirst: () -> Unit,
    private val onSecond: () -> Unit,
    private val onThird: () -> Unit,
    private val onFourth: () -> Unit,
    private val onFifth: () -> Unit,
    private val mode: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The captured values go first and the composer and Int argument last, in the order
     * meshM1ViewsContent takes them.
     */
    override fun invoke(p1: Composer, p2: Int) = meshM1ViewsContent(
        text, onFirst, onSecond, onThird, onFourth, onFifth, mode, p1, p2
    )
}
