/*
 * Renders one community chat message by calling `Bubble` with display values and callbacks built
 * for that row. `invoke` reads `state.value` and the client lookups on every recomposition, so the
 * bubble follows changes in profiles, reactions, send status and edits. The `MutableState` holders
 * `highlighted`, `replyTo`, `zoomUrl`, `editing` and `draft` are passed in by the caller and
 * shared with it. The bubble's callbacks write to them, which is how a tap on one row reaches the
 * rest of the chat screen.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.data.nostr.NostrUiState
import com.dalvitor.pyblock.data.nostr.ReleaseAnnouncement
import com.dalvitor.pyblock.data.nostr.reactionSummary
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of one community chat row: renders the message bubble with its
// remembered callbacks.
internal class CommunityBubbleContent(
    private val mine: Boolean,
    private val m: NostrEvent,
    private val client: NostrClient,
    private val row: ChatRow,
    private val releaseLinks: ReleaseAnnouncement.Companion.Links,
    private val myPubkey: String,
    private val quoted: NostrEvent?,
    private val quoteId: String?,
    private val rows: List<ChatRow>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val clip: ClipboardManager,
    private val ctx: Context,
    private val onProfile: (String) -> Unit,
    private val onDm: (String) -> Unit,
    private val onMine: () -> Unit,
    private val state: State<NostrUiState>,
    private val highlighted: MutableState<String?>,
    private val replyTo: MutableState<NostrEvent?>,
    private val zoomUrl: MutableState<String?>,
    private val editing: MutableState<NostrEvent?>,
    private val draft: MutableState<String>,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // For your own messages, the name comes from your own profile entry, or the localized
        // "you" string if there is none; for anyone else the client resolves the name.
        val name =
                if (mine) state.value.profiles[m.pubkey] ?: stringResource(R.string.chat_you)
                else client.name(m.pubkey)
        // A release announcement whose companion message is this event's id, or null when the
        // message is not tied to a release.
        val released = releaseLinks.companionOf[m.id]
        // The flair palette returns null for an unknown colour key, and then the theme primary
        // colour is used.
        val pcolor = FlairPalette.color(client.colorFor(m.pubkey)) ?: PyTheme.primary
        val tier = client.tierFor(m.pubkey)
        // @handle under the name, shown only on header rows.
        val handle = if (row.header) client.handleFor(m.pubkey) else null
        // Fallback when the author hasn't published a PayNym label: their
        // pubkey.
        val paynym = client.paynymFor(m.pubkey) ?: m.pubkey
        // These properties are copied into locals so the remembered lambdas below capture only
        // these values and not the whole instance.
        val scope = this.scope
        val listState = this.listState
        val clip = this.clip
        val ctx = this.ctx
        val onProfile = this.onProfile
        val onDm = this.onDm
        val onMine = this.onMine
        val reactions =
                reactionSummary(state.value, m.id, myPubkey)
        // A send status is looked up only for your own messages; other people's messages always
        // pass null.
        val outgoing =
                if (mine) state.value.sendStatus[m.id] else null
        val quoteName = quoted?.let { client.name(it.pubkey) }
        // The quote accent is the quoted author's flair colour, or the primary colour if that is
        // missing; it is faint when no quoted event is present.
        val qAccent =
                quoted?.let {
                    FlairPalette.color(client.colorFor(it.pubkey))
                            ?: PyTheme.primary
                } ?: PyTheme.faint
        // There is a single shared highlighted id, so at most one row is highlighted at a time.
        val isHighlighted = highlighted.value == m.id
        val profileName = state.value.profiles[m.pubkey]
        // Re-checked whenever the DM conversation with this author changes size.
        val isContact =
                if (!mine) {
                    remember(m.pubkey, state.value.conversations[m.pubkey]?.size) {
                        client.isContact(m.pubkey)
                    }
                } else false
        // A message is marked edited when its id is in the state's edited set, regardless of who
        // wrote it.
        val edited = m.id in state.value.edited
        val canEdit = client.canEdit(m)
        // Each callback is remembered with the values it captures as keys, so Bubble gets the same
        // lambda instances across recompositions until a key changes. `zoomImage` has no key, so
        // it keeps the first `zoomUrl` holder it saw.
        Bubble(
                event = m,
                mine = mine,
                name = name,
                showHeader = row.header,
                release = released,
                paynymColor = pcolor,
                tier = tier,
                handle = handle,
                paynym = paynym,
                reactions = reactions,
                outgoing = outgoing,
                quoteId = quoteId,
                quoted = quoted,
                quoteName = quoteName,
                quoteAccent = qAccent,
                highlighted = isHighlighted,
                scrollToNip10 =
                        remember(rows, scope, listState) {
                            { nip10Id: String ->
                                val idx =
                                        rows.indexOfFirst {
                                            // This does a linear search of the current rows. For
                                            // example, if the referenced event sits at row 7, the
                                            // list scrolls to item 7.
                                            it.m.id == nip10Id
                                        }
                                // `indexOfFirst` returns -1 when the referenced event is not among
                                // the loaded rows, and then nothing scrolls and nothing is
                                // highlighted.
                                if (idx >= 0) {
                                    scope.launch {
                                        listState.animateScrollToItem(idx)
                                    }
                                    // `launch` returns at once, so the highlight is set right away
                                    // rather than after the scroll animation ends.
                                    highlighted.value = nip10Id
                                }
                            }
                        },
                react = remember(client, m) { { emoji: String -> client.react(m, emoji) } },
                reply = remember(m) { { replyTo.value = m } },
                copy =
                        remember(clip, m, ctx) {
                            {
                                // The raw message content is copied as plain text, and a short
                                // toast confirms it.
                                clip.setText(AnnotatedString(m.content))
                                Toast.makeText(
                                                ctx,
                                                R.string.chat_copied,
                                                Toast.LENGTH_SHORT
                                        )
                                        .show()
                            }
                        },
                copyNevent = remember(client, m) { { client.copyNevent(m.id) } },
                openProfile = remember(onProfile, m) { { onProfile(m.pubkey) } },
                openDm = remember(mine, onDm, m) { DmAction(mine, onDm, m) },
                copyAction = remember(client, m) { { client.copy(m.pubkey) } },
                retract = remember(client, m) { { client.retract(m) } },
                openMine = onMine,
                zoomImage = remember { ZoomUrlSetter(zoomUrl) },
                edited = edited,
                canEdit = canEdit,
                edit = remember(m) { EditMessageAction(m, editing, replyTo, draft) },
                profileName = profileName,
                retry = remember(client, m) { { relay: String -> client.retry(m.id, relay) } },
                isContact = isContact,
        )
    }
}
