/*
 * Shows the pending media entry at position it through PendingMediaBubble, so the index must lie
 * within pendingItems.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun PendingMediaItemContent(items: LazyItemScope, it: Int, pendingItems: List<PendingMedia.Item>) {

	val item = pendingItems[it]
	PendingMediaBubble(item)
}
