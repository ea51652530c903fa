package com.dalvitor.pyblock.ui.screens.cleanblocks

/** Cell in the flattened treemap. */
data class TmCell(val x: Float, val y: Float, val w: Float, val h: Float, val dirty: Boolean)
