/*
 * Hosts the chat tab: a header and tab chips sit over one body, which is a DM thread, the DM
 * inbox, the mesh room, or the community room that ROOM and LOUNGE share. Navigation lives in two
 * saveable values, the selected tab and an open DM peer; a non-null peer takes over the column and
 * hides the header. The back handler, the notification effect and openDm all move through that
 * same pair. A profile sheet is drawn over everything while profileOf is set. ChatMeshRoom.content
 * is observable state held in an object, so the MESH chip appears once it is assigned.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.unreadDmCount
import com.dalvitor.pyblock.push.ChatLaunch
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.theme.PyTheme

/**
 * The mesh room the chat's MESH tab shows. The mesh screens (`ui/mesh`) hand it in, e.g.
 * `ChatMeshRoom.content = { onPay -> MeshRoom(onPay = onPay) }`; until then the tab isn't offered.
 */
object ChatMeshRoom {
    /** Draws the mesh room; `onPay(address, sats, btcText)` opens the wallet's send. */
    var content by mutableStateOf<(@Composable (onPay: (String, Long, String) -> Unit) -> Unit)?>(null)
}

/**
 * ROOM and LOUNGE both render CommunityRoom; only the lounge holder passed to it differs between
 * them.
 */
private enum class ChatTab { ROOM, LOUNGE, DMS, MESH }

/**
 * The chat tab: the community room and the members' lounge, the DM inbox and its threads, and
 * the mesh room. A chat notification ([ChatLaunch]) opens the inbox. [openPay] hands a payment
 * (address, sats or null, peer) to the wallet's send; [onOpenSetup] opens the miner setup,
 * [onOpenShaknife] the settings console, and [onBack2] the wallet tab.
 */
@Composable
fun NostrChatScreen(
    onBack: () -> Unit,
    active: Boolean,
    client: NostrClient,
    openPay: (String, Long?, String?) -> Unit,
    onOpenSetup: () -> Unit,
    onOpenShaknife: () -> Unit,
    onBack2: () -> Unit,
) {
    val ctx = LocalContext.current
    // Every emission of the client's state recomposes this screen; s feeds the connection dot, the
    // unread DM count and the profile sheet.
    val s by client.state.collectAsState()
    // tab and peer are restored after configuration changes through rememberSaveable; profileOf
    // and the search, mention and lounge holders below use plain remember and start over.
    var tab by rememberSaveable { mutableStateOf(ChatTab.ROOM) }
    var peer by rememberSaveable { mutableStateOf<String?>(null) }
    var profileOf by remember { mutableStateOf<String?>(null) }
    var searchOpen by remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    // showMentions and lounge are handed to CommunityRoom as the holders themselves, so it can
    // read and write them; search is passed only as its current text.
    val showMentions = remember { mutableStateOf(false) }
    val lounge = remember { mutableStateOf(false) }
    // Reassigned on every recomposition, so the holder CommunityRoom receives always matches
    // whether LOUNGE is selected.
    lounge.value = tab == ChatTab.LOUNGE

    // A tapped chat notification lands in the inbox.
    val openInbox by ChatLaunch.openInbox
    // Keyed on the flag, so the effect reruns whenever it flips; resetting it to false after
    // opening the inbox with no peer lets the next notification tap fire again.
    LaunchedEffect(openInbox) {
        if (openInbox) {
            tab = ChatTab.DMS
            peer = null
            ChatLaunch.openInbox.value = false
        }
    }
    // Back unwinds one level at a time: an open thread closes first, then any tab other than ROOM
    // returns to ROOM, and only from ROOM does it call onBack.
    BackHandler {
        when {
            peer != null -> peer = null
            tab != ChatTab.ROOM -> tab = ChatTab.ROOM
            else -> onBack()
        }
    }
    // Selects DMS as well as the peer, so backing out of a thread opened from the room or a
    // profile lands in the inbox.
    val openDm: (String) -> Unit = { pk -> tab = ChatTab.DMS; peer = pk }

    Column(Modifier.fillMaxSize().background(PyTheme.bg)) {
        // The header, chips and search field show only outside a thread; DmThread gets its own
        // onBack instead.
        if (peer == null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).background(if (s.connected) PyTheme.ok else PyTheme.faint, PyBox))
                OneLine(stringResource(R.string.chat_header_community), ChatStyle.mono(13f, FontWeight.ExtraBold), PyTheme.hero,
                    Modifier.weight(1f).padding(start = 8.dp), letterSpacing = 1.sp)
                if (!s.connected) OneLine(stringResource(R.string.chatx_connecting), ChatStyle.mono(7f), PyTheme.faint, Modifier.padding(end = 8.dp))
                // Closing search also clears the query, so the room isn't left filtered while the
                // field is hidden.
                HeaderButton("⌕", stringResource(R.string.chatx_search)) { searchOpen = !searchOpen; if (!searchOpen) search.value = "" }
                // Mentions stay in the lounge if it is open; from DMS or MESH they switch to ROOM,
                // because only CommunityRoom receives showMentions.
                HeaderButton("@", stringResource(R.string.chatx_mentions)) { tab = if (tab == ChatTab.LOUNGE) tab else ChatTab.ROOM; showMentions.value = true }
                HeaderButton("◉", stringResource(R.string.chatx_your_profile)) { profileOf = client.myPubkey }
                HeaderButton("⚙", stringResource(R.string.chatx_settings), onOpenShaknife)
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TabChip(stringResource(R.string.chat_channel_community), tab == ChatTab.ROOM) { tab = ChatTab.ROOM }
                TabChip(stringResource(R.string.chat_channel_lounge), tab == ChatTab.LOUNGE) { tab = ChatTab.LOUNGE }
                // For example, 3 unread gives the chatx_dms_n label with 3, and 0 falls back to
                // the plain DMs label.
                val unread = unreadDmCount(s)
                TabChip(if (unread > 0) stringResource(R.string.chatx_dms_n, unread) else stringResource(R.string.chatx_dms), tab == ChatTab.DMS) { tab = ChatTab.DMS }
                if (ChatMeshRoom.content != null) TabChip(stringResource(R.string.chatx_mesh), tab == ChatTab.MESH) { tab = ChatTab.MESH }
            }
            // The field is hidden on DMS but its text is kept, so going back to a room applies the
            // same query again.
            if (searchOpen && tab != ChatTab.DMS) ChatComposerField(search.value, { search.value = it }, stringResource(R.string.chat_search_placeholder),
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp))
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val p = peer
            when {
                // Peer is checked first, so an open thread wins over any tab; p is a local copy so
                // that the smart cast to non-null holds.
                p != null -> DmThread(client, p, active, onBack = { peer = null }, openPay = openPay, onBack2 = onBack2)
                tab == ChatTab.DMS -> DmInbox(client) { pk -> peer = pk }
                // The mesh room's btcText argument is dropped and openPay gets a null peer; if
                // content is null, the body stays empty.
                tab == ChatTab.MESH -> ChatMeshRoom.content?.invoke { address, sats, _ -> openPay(address, sats, null) }
                else -> CommunityRoom(client, lounge, active, openDm, { pk -> profileOf = pk }, { profileOf = client.myPubkey },
                    openPay, onOpenSetup, search.value, showMentions)
            }
        }
    }

    // Drawn after the Column so it overlays the chat; every close path sets profileOf to null,
    // which removes it.
    profileOf?.let { pk ->
        val clip = LocalClipboardManager.current
        val showQr = remember(pk) { mutableStateOf(false) }
        // Keyed on pk, so each profile that opens gets its own following flag.
        val following = remember(pk) { derivedStateOf { client.isContact(pk) } }
        // The earliest timestamp seen for pk: room and whale messages first, then the DM
        // conversation, else 0. It is recomputed only when pk or the room message count changes.
        // For example, room messages at 1000 and 900 give 900 without looking at DMs.
        val since = remember(pk, s.messages.size) {
            (s.messages + s.whaleMessages).filter { it.pubkey == pk }.minOfOrNull { it.created_at }
                ?: s.conversations[pk]?.minOfOrNull { it.createdAt } ?: 0L
        }
        val isSelf = pk == client.myPubkey
        // ProfileSheetContent returns a composable that is invoked at once. Your own profile
        // prefers the locally saved display name, and a key that fails npub encoding is shown raw.
        ProfileSheetContent(
            isSelf, s.peerPayStates[pk], pk, clip, runCatching { Nostr.npub(pk) }.getOrDefault(pk), ctx,
            if (isSelf) Nostr.displayName(ctx) ?: client.name(pk) else client.name(pk), "", { profileOf = null }, client, since,
            { profileOf = null; openDm(pk) }, following, showQr,
        )()
    }
    // The assistant's one-time invitation (it loads the saved assistant switches) and its model kept warm while resumed.
    AssistantInvitation()
    AssistantKeepWarm()
}

/**
 * label serves as both the click label and the test tag, so UI tests find these buttons by their
 * localized text.
 */
@Composable
private fun HeaderButton(glyph: String, label: String, onClick: () -> Unit) {
    OneLine(glyph, ChatStyle.mono(14f, FontWeight.ExtraBold), PyTheme.primaryDim,
        Modifier.clickableNoRipple(label) { Haptics.tap(); onClick() }.padding(horizontal = 7.dp, vertical = 4.dp).testTag(label))
}

/**
 * A selected chip is filled with the primary colour and uses bg-coloured text; an unselected chip
 * is only outlined.
 */
@Composable
private fun TabChip(label: String, on: Boolean, onClick: () -> Unit) {
    OneLine(label, ChatStyle.mono(9f, FontWeight.ExtraBold), if (on) PyTheme.bg else PyTheme.primaryDim,
        Modifier.then(if (on) Modifier.background(PyTheme.primary, PyBox) else Modifier.border(1.dp, PyTheme.line2, PyBox))
            .clickableNoRipple(label) { Haptics.tap(); onClick() }.padding(horizontal = 10.dp, vertical = 6.dp),
        letterSpacing = 1.sp)
}
