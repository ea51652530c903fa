/*
 * Callable that copies a message's text to the clipboard and then shows a confirmation toast.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.NostrEvent

internal class CopyAction(private val clip: ClipboardManager, private val m: NostrEvent, private val ctx: Context) : () -> Unit {
    /**
     * Only the message content is copied, and the toast text is read from a string resource.
     */
    override fun invoke() { clip.setText(AnnotatedString(m.content)); toast(ctx, ctx.getString(R.string.chatx_copied)) }
}
