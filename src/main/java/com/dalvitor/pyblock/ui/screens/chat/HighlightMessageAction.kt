/*
 * Callable that finds a chat row by message id and, if it exists, scrolls to it and marks it
 * highlighted for a short time.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class HighlightMessageAction(
    private val rows: List<ChatRow>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val highlighted: MutableState<String?>,
) : (String) -> Unit {
    // Scrolls to the message and highlights it briefly, unless another message got highlighted meanwhile.
    override fun invoke(id: String) {
        // An unknown id gives -1, so no scroll or highlight happens.
        val i = rows.indexOfFirst { it.m.id == id }
        if (i >= 0) scope.launch {
            listState.animateScrollToItem(i); highlighted.value = id
            // The highlight is set only after scrolling ends, and is cleared after 1400 ms.
            delay(1400); if (highlighted.value == id) highlighted.value = null
        }
    }
}
