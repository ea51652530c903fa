package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy-list row content that draws one `PendingMediaBubble` for each pending media item, by index.
 */
private class PendingMediaItemContent(
    private val items: List<PendingMedia.Item>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        PendingMediaBubble(item = items[index])
    }
}
