/*
 * Builds the context menu for one DM row by connecting dmRowContextMenuItems to shared state and
 * the client. Reply, More and Delete only store the message or its id for the screen to act on.
 * React sends a fixed heart reaction to the peer.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.NostrClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DMRowContextMenu(
    val m: DMMessage,
    val attachReplyTarget: MutableState<DMMessage?>,
    val rowScope: CoroutineScope,
    val context: Context,
    val client: NostrClient,
    val peer: String,
    val clipboard: MutableState<ChatClip2Url?>,
    val emojiPickerForId: MutableState<String?>,
    val confirmDeleteForId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        dmRowContextMenuItems(
            m = m,
            onReply = { attachReplyTarget.value = m },
            onCopy = {
                rowScope.launch {
                    // Runs in a coroutine on rowScope. On failure the result is ignored and
                    // clipboard keeps its previous value.
                    encryptoChatClip(context, m.text)
                        .fold(onSuccess = { clipboard.value = it }, onFailure = {})
                }
            },
            onReact = { client.react(peer, m.id, "❤️") },
            onMore = { emojiPickerForId.value = m.id },
            onDelete = { confirmDeleteForId.value = m.id },
        )
    }
}
