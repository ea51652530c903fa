/*
 * Callable that stores the given URL as the zoom target, replacing any earlier one.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ZoomUrlSetter(private val zoomUrl: MutableState<String?>) : (String) -> Unit {
    override fun invoke(it: String) { zoomUrl.value = it }
}
