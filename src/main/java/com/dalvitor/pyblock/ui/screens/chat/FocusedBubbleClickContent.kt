/*
 * A (Composer, Int) -> Unit content value that calls focusedIncomingBubbleClick. It reads
 * holdCorrection once per invoke. It supplies three handlers. Toggling a hold sends a DM
 * correction to the peer, with m.id as both the target and the log id. The loop click stores the
 * id, then either starts editing or copies an encrypted clip. Copy-mine hands the text to
 * abWrapChatClip.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.NostrClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FocusedBubbleClickContent(
    val m: DMMessage,
    val client: NostrClient,
    val peer: String,
    val holdCorrection: State<ChatHoldCorrection?>,
    val clipboard: MutableState<String?>,
    val outgoing: Boolean,
    val editingId: MutableState<String?>,
    val rowScope: CoroutineScope,
    val context: Context,
    val sent: Boolean,
    val clipboardManager: ClipboardManager,
    val bubbleFocused: Boolean,
    val swipeX: MutableState<Float>,
    val replySwipeX: MutableState<Float>,
    val replyThresholdPx: MutableState<Float>,
    val triggeredReply: MutableState<Boolean>,
    val editBlossomBlocked: MutableState<Boolean>,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        focusedIncomingBubbleClick(
            m = m,
            client = client,
            peer = peer,
            activeCorrection = holdCorrection.value,
            onToggleHold = { next ->
                client.sendDmCorrection(to = peer, targetId = m.id, toLogId = m.id, decision = next)
            },
            onClickLoop = {
                clipboard.value = m.id
                if (outgoing) {
                    // Outgoing messages go into edit mode by id, and clipboard keeps the id set
                    // just above.
                    editingId.value = m.id
                } else {
                    // For incoming messages, a successful encrypted clip replaces the id in
                    // clipboard. On failure the id stays.
                    rowScope.launch {
                        encryptoChatClip(context, m.text)
                            .fold(onSuccess = { clipboard.value = it }, onFailure = {})
                    }
                }
            },
            onCopyMine = { abWrapChatClip(context, m.text, sent, clipboardManager) },
            focusedBubbleActive = bubbleFocused,
        )
    }
}
