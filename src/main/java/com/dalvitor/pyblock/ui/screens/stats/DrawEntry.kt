package com.dalvitor.pyblock.ui.screens.stats

/** A weighted address in a draw. */
internal data class DrawEntry(val address: String, val weight: Double, val u: Double, val key: Double)
