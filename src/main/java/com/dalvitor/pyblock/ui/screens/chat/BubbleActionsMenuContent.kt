/*
 * Wraps the bubble actions menu as a @Composable (ColumnScope) -> Unit value, so it can be passed
 * where column content is expected. Each call forwards all eleven stored fields unchanged to
 * BubbleActionsMenu. The ColumnScope receiver is not used.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.dalvitor.pyblock.data.nostr.NostrClient
import kotlinx.coroutines.CoroutineScope

class BubbleActionsMenuContent(
    val full: String,
    val client: NostrClient,
    val ended: Boolean,
    val sendWithNote: () -> Unit,
    val m: String,
    val clipboard: ClipboardManager,
    val context: Context,
    val scope: CoroutineScope,
    val beginEdit: () -> Unit,
    val loadingBolt12A: MutableState<Boolean>,
    val bolt12A: MutableState<ParsedBolt12?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // loadingBolt12A and bolt12A are passed as MutableState, so any writes the menu makes are
        // seen by the code that owns them.
        BubbleActionsMenu(
            full = full, client = client, ended = ended, sendWithNote = sendWithNote,
            m = m, clipboard = clipboard, context = context, scope = scope, beginEdit = beginEdit,
            loadingBolt12 = loadingBolt12A, bolt12 = bolt12A,
        )
    }
}
