package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType

@Composable
fun rememberPinnedChat(itemCount: Int, onActivity: (() -> Unit)? = null): PinnedChat {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val pc = remember { PinnedChat(listState, scope) }
    // new item appeared since we last looked: stick to the bottom if pinned, else count it
    LaunchedEffect(itemCount) {
        val added = itemCount - pc.prevCount
        pc.prevCount = itemCount
        if (pc.pinned) pc.jump(true) else if (added > 0) pc.unseen += added
        onActivity?.invoke()   // tell the host the item count changed
    }
    // scroll-position → pinned. "At the bottom" = the last item is on screen and its bottom edge
    // is within 24px of the viewport's end (or the list has no visible items).
    LaunchedEffect(Unit) {
        snapshotFlow {
            val l = listState.layoutInfo
            val last = l.visibleItemsInfo.lastOrNull()
            val atBottom = last == null || (last.index >= l.totalItemsCount - 1 &&
                last.offset + last.size <= l.viewportEndOffset + 24)
            Triple(atBottom, listState.isScrollInProgress, l.totalItemsCount)
        }.collect { (atBottom, scrolling, _) ->
            when {
                // a scroll not started by our own jump: track the bottom directly and clear the
                // pill once it is reached
                scrolling && !pc.autoScrolling -> { pc.pinned = atBottom; if (atBottom) pc.unseen = 0 }
                // settled away from the bottom while still pinned: snap back to the newest message
                !scrolling && pc.pinned && !atBottom -> pc.jump(false)
                // settled back at the bottom while unpinned: re-pin and clear the pill
                !scrolling && !pc.pinned && atBottom -> { pc.pinned = true; pc.unseen = 0 }
            }
        }
    }
    return pc
}

/** Floating pill with the unseen-message count — shown only while unpinned with unseen arrivals.
 *  Tapping it jumps to the newest message. */
@Composable
fun BoxScope.NewMessagesPill(pin: PinnedChat) {
    if (pin.pinned || pin.unseen <= 0) return
    Text(
        "${pin.unseen}",
        style = PyType.mono(11f),
        color = PyTheme.bg,
        modifier = Modifier.align(Alignment.BottomEnd)
            .padding(end = 12.dp, bottom = 10.dp)
            .background(PyTheme.primary, RoundedCornerShape(999.dp))
            .clickableNoRipple { pin.jump(true) }
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}
