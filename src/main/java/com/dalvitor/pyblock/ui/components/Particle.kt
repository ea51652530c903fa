package com.dalvitor.pyblock.ui.components

/**
 * Data class supplies equality, hashCode and copy for these values.
 */
private data class Particle(
    val x: Float,
    val size: Float,
    val delay: Float,
    val duration: Float,
)
