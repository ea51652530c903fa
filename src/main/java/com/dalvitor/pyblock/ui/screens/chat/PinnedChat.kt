package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stick-to-bottom state for the chat list.
 *
 * [pinned] says whether the list follows the bottom; [unseen] counts messages
 * that arrived while it did not. [jump] pins again and scrolls to the last item.
 */
class PinnedChat(
    val listState: LazyListState,
    private val scope: CoroutineScope
) {
    /** True while the list is stuck to the bottom. */
    var pinned by mutableStateOf(true)
        internal set

    /** Messages that arrived while the list was not pinned. */
    var unseen by mutableIntStateOf(0)
        internal set

    internal var prevCount = 0
    internal var autoScrolling = false

    fun jump(animate: Boolean) {
        pinned = true
        unseen = 0
        scope.launch {
            // An empty list has totalItemsCount 0, so the index would be -1; clamping keeps it at
            // 0. With 5 items the target is index 4.
            val last = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
            // The flag is raised only while the scroll runs. The finally block clears it even when
            // the coroutine is cancelled, so it cannot stay set.
            autoScrolling = true
            try {
                if (animate) listState.animateScrollToItem(last)
                else listState.scrollToItem(last)
            } finally {
                autoScrolling = false
            }
        }
    }
}
