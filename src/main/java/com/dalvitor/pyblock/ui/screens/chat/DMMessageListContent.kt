/*
 * Fills a LazyList with the DM message rows by calling the dmMessageList extension on the given
 * scope. Several State holders are read when this lambda runs: blossomUrl, the Blossom busy, error
 * and auth values, and relayStates. The list therefore gets a snapshot of those values. Other
 * values stay MutableState, so rows can write back to them. Small lambdas built here turn row
 * events into writes to shared state.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.NostrClient
import kotlinx.coroutines.CoroutineScope

class DMMessageListContent(
    val rowEntries: List<RowEntry>?,
    val bundles: List<ReceiptBundle>,
    val receiptDetailId: MutableState<String?>,
    val maxBubble: Long,
    val rowScope: CoroutineScope,
    val pinnedChat: PinnedChat,
    val client: NostrClient,
    val peer: String,
    val blossomUrl: State<String?>,
    val manageBlossom: MutableState<Boolean>,
    val peerName: String,
    val blossomOpBusy: MutableState<Boolean>,
    val blossomOpError: MutableState<String?>,
    val blossomAuth: MutableState<String>,
    val full: String,
    val send: (String, List<ReceiptBundle>, String) -> Unit,
    val input: String,
    val ended: Boolean,
    val sendWithNote: () -> Unit,
    val replyContexts: Map<String, ReplyContext?>,
    val context: Context,
    val relayStates: State<List<RelayStatus>>,
    val clipboard: MutableState<ChatClip2Url?>,
    val editingId: MutableState<String?>,
    val editDraft: MutableState<String>,
    val attachReplyTarget: MutableState<DMMessage?>,
    val emojiPickerForId: MutableState<String?>,
) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        p1.dmMessageList(
            rowEntries = rowEntries, bundleOf = (bundles.associateBy { b -> b.receipt.receiptId })::get,
            onReceiptClick = { id -> receiptDetailId.value = id }, maxBubble = maxBubble,
            rowScope = rowScope, pinnedChat = pinnedChat, client = client, peer = peer,
            blossomUrl = blossomUrl.value,
            onManageBlossom = { manageBlossom.value = true },
            peerName = peerName,
            blossomBusy = blossomOpBusy.value,
            blossomError = blossomOpError.value,
            blossomAuth = blossomAuth.value,
            full = full, send = send, input = input, ended = ended, sendWithNote = sendWithNote,
            onExpandEasy = { manageBlossom.value = true; blossomAuth.value = blossomUrl.value ?: "" },
            replyContexts = replyContexts, context = context,
            relayStates = relayStates.value, clipboard = clipboard,
            editingId = editingId, editDraft = editDraft, attachReplyTarget = attachReplyTarget,
            emojiPickerForId = emojiPickerForId,
        )
    }
}
