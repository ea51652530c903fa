package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Session-only acceptance of not-safe-for-work media: a tap-to-reveal is remembered for the app run
 * (keyed by a string) so recomposition doesn't re-blur media you already revealed. Not persisted —
 * the list lives only in memory and resets on restart.
 */
object MediaReveal {
    val revealed: SnapshotStateList<String> = mutableStateListOf<String>()

    /**
     * Linear scan over every key revealed during this run.
     */
    fun isRevealed(key: String): Boolean = key in revealed

    fun reveal(key: String) {
        // The membership check keeps each key once, so repeated taps don't grow the list.
        if (key !in revealed) revealed.add(key)
    }
}
