package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.data.nostr.NostrUiState
import com.dalvitor.pyblock.data.nostr.ReleaseAnnouncement
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlinx.coroutines.CoroutineScope

/** Per-row body of [Community]'s message list: dividers and notices above the message, then the message wrapped in [SwipeToReply]. */
internal class ChatRowItem(
    private val items: List<ChatRow>,
    private val searching: Boolean,
    private val rows: List<ChatRow>,
    private val primed: MutableState<Boolean>,
    private val atBottom: State<Boolean>,
    private val state: State<NostrUiState>,
    private val client: NostrClient,
    private val moderated: Int,
    private val myPubkey: String,
    private val lounge: MutableState<Boolean>,
    private val lastAutoLoad: MutableState<Long>,
    private val showModeration: MutableState<Boolean>,
    private val replyTo: MutableState<NostrEvent?>,
    private val releaseLinks: ReleaseAnnouncement.Companion.Links,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val clip: ClipboardManager,
    private val ctx: Context,
    private val onProfile: (String) -> Unit,
    private val onDm: (String) -> Unit,
    private val onMine: () -> Unit,
    private val highlighted: MutableState<String?>,
    private val zoomUrl: MutableState<String?>,
    private val editing: MutableState<NostrEvent?>,
    private val draft: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // `index` comes from the lazy list and must be within `items`; `row` is then compared by
        // identity against `rows.first()`, not by equality.
        val row = items[index]
        val m = row.m
        // Dividers and notices stack above the message itself.
        Column(Modifier.fillMaxWidth()) {
            // "Load earlier" sentinel on the oldest row; hidden in Lounge view, while searching, and once the start of the channel is reached. Loads automatically, with a manual-tap fallback.
            if (!lounge.value && !searching && row === rows.first() && !state.value.reachedStart) {
                // Keyed on Unit, so the auto-load fires once each time this row enters
                // composition, not on every recomposition while it stays shown.
                LaunchedEffect(Unit) { communityAutoLoad(client, primed, atBottom, state, lastAutoLoad) }
                // While a load is in flight the label greys out and taps do nothing, so repeated
                // taps can't stack `loadEarlier` requests.
                OneLine(
                    stringResource(
                        if (state.value.loadingEarlier) {
                            R.string.chatx_loading_earlier
                        } else {
                            R.string.chatx_load_earlier
                        }
                    ),
                    ChatStyle.mono(9f, FontWeight.ExtraBold),
                    if (state.value.loadingEarlier) {
                        PyTheme.faint
                    } else {
                        PyTheme.primary
                    },
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                        .clickableNoRipple(LoadEarlierAction(client, state)),
                    letterSpacing = 1.sp,
                    align = TextAlign.Center
                )
            }
            // Count of moderated (hidden) messages on the oldest row; tap turns on the moderation view. Hidden while searching.
            if (!searching && row === rows.first() && moderated > 0) {
                // `moderated` is passed twice: once to pick the plural form, once as the format
                // argument for the shown number.
                OneLine(
                    pluralStringResource(R.plurals.mod_hidden_count, moderated, moderated),
                    ChatStyle.mono(8f),
                    PyTheme.faint,
                    Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        .clickableNoRipple(ShowModerationAction(showModeration)),
                    align = TextAlign.Center
                )
            }
            // Calendar-date divider where this message starts a new day.
            row.day?.let { DaySeparator(dayLabel(it)) }
            // "NEW MESSAGES" divider where unread starts.
            if (row.newLine) NewMessagesLine()
            // Parent of this message, if it is a reply.
            val parentId = client.replyParentId(m)
            // `parent` is null whenever `parentId` is null; both are passed on to the bubble.
            val parent = parentId?.let { client.message(it) }
            // Exact string match of the author's pubkey against the local user's.
            val mine = m.pubkey == myPubkey
            // A swipe sets the reply target to this message, replacing any earlier target.
            SwipeToReply(onReply = { replyTo.value = m }) {
                CommunityBubbleContent(
                    mine, m, client, row, releaseLinks, myPubkey, parent, parentId,
                    rows, coroutineScope, listState, clip, ctx, onProfile, onDm,
                    onMine, state, highlighted, replyTo, zoomUrl, editing, draft,
                )()
            }
        }
    }
}
