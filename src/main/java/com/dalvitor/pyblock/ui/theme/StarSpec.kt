package com.dalvitor.pyblock.ui.theme

/**
 * File-private: visible only within this file despite the shared package.
 */
private data class StarSpec(val x: Float, val y0: Float, val size: Float, val speed: Float, val bright: Float, val accented: Boolean)
