package com.dalvitor.pyblock.ui.screens.cleanblocks

/** Mutable treemap layout node; [a] is filled in during layout. */
private class TmNode(val v: Double, val dirty: Boolean) {
    /**
     * Stays 0.0 until layout assigns it.
     */
    var a: Double = 0.0
}
