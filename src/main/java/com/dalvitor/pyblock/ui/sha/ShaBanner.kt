package com.dalvitor.pyblock.ui.sha

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One transient banner message. Re-showing the same string still re-triggers (the counter
 *  changes). */
object ShaBanner {
    private var seq = 0
    internal var current: Pair<Int, String>? by mutableStateOf(null)

    fun show(text: String) {
        // Pre-increment gives the first banner 1, and each new show differs from the last even for
        // equal text.
        current = Pair(++seq, text)
    }
}
