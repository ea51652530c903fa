/*
 * Animates the list to the last chat row; it needs a non-empty row list, because `lastIndex` of an
 * empty list is -1.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun community11ScrollToEnd(
    listState: LazyListState,
    rows: List<ChatRow>,
) {
    listState.animateScrollToItem(rows.lastIndex)
}
