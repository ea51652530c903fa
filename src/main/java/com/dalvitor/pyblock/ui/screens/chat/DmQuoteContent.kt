package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.Composable

import com.dalvitor.pyblock.data.nostr.DMMessage

/**
 * Wraps the quote as a composable lambda so it can be passed as content.
 */
internal class DmQuoteContent(
    private val parent: DMMessage?,
    private val parentAuthor: String?,
    private val jumpToParent: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Quote of the parent message; jumpToParent scrolls to and highlights it.
        DmQuote(parent, parentAuthor, jumpToParent)
    }
}
