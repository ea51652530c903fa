/*
 * Wraps the community chat's message-list builder as a callback that takes a LazyListScope, so a
 * lazy list can run it as its content block. Everything the builder needs is captured at
 * construction: message, reply and pinned lists, scroll and selection state, dialog flags,
 * clipboard, context and navigation callbacks. Only the list scope arrives with each call. The
 * MutableState fields are shared with the rest of the screen, so anything written to them is seen
 * by every other reader of the same holder.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.data.nostr.NostrUiState
import com.dalvitor.pyblock.data.nostr.ReleaseAnnouncement
import kotlinx.coroutines.CoroutineScope

/**
 * The lists, hasEarlier and unreadCount are plain values fixed at construction, so a changed
 * snapshot needs a new instance. The State fields carry the holders themselves rather than copies
 * of their values.
 */
internal class CommunityMessageList(
    val messages: List<NostrEvent>,
    val replies: List<NostrEvent>,
    val pinned: List<NostrEvent>,
    val hasEarlier: Boolean,
    val primed: MutableState<Boolean>,
    val selected: MutableState<SelectedEvent?>,
    val atBottom: State<Boolean>,
    val uiState: State<NostrUiState>,
    val client: NostrClient,
    val unreadCount: Int,
    val myPubkey: String,
    val replyTo: MutableState<NostrEvent?>,
    val reactionTarget: MutableState<SelectedEvent?>,
    val showModeration: MutableState<Boolean>,
    val links: ReleaseAnnouncement.Companion.Links,
    val scope: CoroutineScope,
    val listState: LazyListState,
    val clipboard: ClipboardManager,
    val context: Context,
    val onDm: (String) -> Unit,
    val onOpenProfile: (String) -> Unit,
    val onBack: () -> Unit,
    val showRules: MutableState<Boolean>,
    val showZap: MutableState<Boolean>,
    val zapTarget: MutableState<NostrEvent?>,
    val showInfo: MutableState<Boolean>,
) : Function1<LazyListScope?, Unit> {
  override fun invoke(listScope: LazyListScope?): Unit {
    // The list scope goes last and may be null, because the Function1 signature allows it.
    return communityMessageList(messages, replies, pinned, hasEarlier, primed, selected, atBottom, uiState, client, unreadCount, myPubkey, replyTo, reactionTarget, showModeration, links, scope, listState, clipboard, context, onDm, onOpenProfile, onBack, showRules, showZap, zapTarget, showInfo, listScope)
  }
}
