/*
 * Turns the community or lounge event stream into a chat screen, plus a mentions view of replies
 * to the user's own posts. roomPrefs keeps drafts, per-room read marks and the terms choice in one
 * SharedPreferences file. chatRows marks headers, day dividers and a single unread line over the
 * filtered events. CommunityRoom gathers client state, hides release-linked and blocked messages,
 * runs the scroll, read-mark and picked-image effects, and composes the list, the RoomComposer and
 * the sheets. Text, stickers and pictures all wait until the terms are accepted. Several
 * MutableStates are created in CommunityRoom and shared with the row, composer and action helpers,
 * which set them to open sheets or start a reply or edit.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chat.StickerCode
import com.dalvitor.pyblock.data.chat.VoiceNote
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.data.nostr.NostrUiState
import com.dalvitor.pyblock.data.nostr.Reaction
import com.dalvitor.pyblock.data.nostr.ReleaseAnnouncement
import com.dalvitor.pyblock.data.nostr.SendStatus
import com.dalvitor.pyblock.data.nostr.reactionSummary
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.data.perks.TierRules
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.pro.PaywallBus
import com.dalvitor.pyblock.ui.screens.pro.PaywallContext
import com.dalvitor.pyblock.ui.stickers.StickerPickerSheet
import com.dalvitor.pyblock.ui.stickers.StickerSeed
import com.dalvitor.pyblock.ui.stickers.stickerOf
import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Preferences of the community room: drafts, the read marks of each room, the terms choice. */
internal fun roomPrefs(ctx: Context) = ctx.getSharedPreferences("pyblock_chat_room", Context.MODE_PRIVATE)

/** The rows of a room list: a header on the first of an author's run, day dividers, the unread line. */
internal fun chatRows(messages: List<NostrEvent>, readUpTo: Long, myPubkey: String): List<ChatRow> {
    // Set on the first message that qualifies and never reset, so a list carries at most one
    // unread divider.
    var newShown = false
    return messages.mapIndexed { i, m ->
        val prev = messages.getOrNull(i - 1)
        // The first message always starts a day; after that, a divider appears when the local
        // calendar date differs from the previous message's.
        val newDay = prev == null || !ChatStyle.sameDay(prev.created_at, m.created_at)
        // A stored mark of 0, the default when the room was never read, gives no unread line.
        // Otherwise the line goes on the first message from someone else that is strictly newer
        // than the mark. Example: mark 1000, messages at 900 (other), 1100 (own), 1200 (other):
        // the line lands on 1200.
        val newLine = !newShown && readUpTo > 0 && m.created_at > readUpTo && m.pubkey != myPubkey
        if (newLine) newShown = true
        // A header starts a new day, a change of author, or a gap of more than 300 seconds from
        // the previous message. Example: the same author at 1000 and 1301 gets a new header. When
        // prev is null, newDay is already true, so the gap is never computed.
        ChatRow(m, header = newDay || prev?.pubkey != m.pubkey || m.created_at - prev.created_at > 300,
            day = if (newDay) m.created_at else null, newLine = newLine)
    }
}

/**
 * The community room, or the members' lounge when [lounge] holds: the message list (each row a
 * [ChatRowItem]), the composer with replies, edits, pictures, stickers and voice notes, the chat
 * terms before the first post, and the mentions view.
 */
@Composable
internal fun CommunityRoom(
    client: NostrClient,
    lounge: MutableState<Boolean>,
    active: Boolean,
    onDm: (String) -> Unit,
    onProfile: (String) -> Unit,
    onMine: () -> Unit,
    openPay: (String, Long?, String?) -> Unit,
    onOpenSetup: () -> Unit,
    search: String,
    showMentions: MutableState<Boolean>,
) {
    val ctx = LocalContext.current
    val prefs = remember { roomPrefs(ctx) }
    val uiState = client.state.collectAsState()
    // One snapshot of the client state, read for this composition.
    val s = uiState.value
    val myPubkey = client.myPubkey
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val clip = LocalClipboardManager.current
    // Suffix of the "draft." and "read." preference keys, so each room keeps its own draft and
    // read mark.
    val roomKey = if (lounge.value) "lounge" else "community"
    val tier = EntitlementsStore.tier
    // Only the lounge is ever locked, and only when the current tier does not open it.
    val locked = lounge.value && !TierRules.loungeOpen(tier)

    val all = if (lounge.value) s.whaleMessages else s.messages
    // Recomputed only when the message list object changes; its hidden set and companionOf map are
    // used for filtering and release cards.
    val links = remember(all) { ReleaseAnnouncement.links(all, releaseVerify) }
    // Hidden release-linked events and blocked authors are dropped before rows are built, so they
    // never count toward headers or the unread line.
    val visible = remember(all, links, s.blockedUsers) { all.filter { it.id !in links.hidden && it.pubkey !in s.blockedUsers } }
    // Read once per room key. The effect below keeps writing newer marks, but this value stays
    // fixed while the room is open, so the unread line does not move or vanish as messages are
    // seen.
    val readUpTo = remember(roomKey) { prefs.getLong("read.$roomKey", 0L) }
    val rows = remember(visible, readUpTo) { chatRows(visible, readUpTo, myPubkey) }
    val searching = search.isNotBlank()
    // Search matches the trimmed query case-insensitively. The matching rows keep the header and
    // day flags they had in the full list.
    val items = if (searching) rows.filter { it.m.content.contains(search.trim(), ignoreCase = true) } else rows
    // Count of moderated ids for the current room's channel, or 0 when the map has no entry.
    val moderated = s.moderatedIds[if (lounge.value) Nostr.whaleChannelId else Nostr.channelId]?.size ?: 0

    // False until the first landing scroll to the newest row has run.
    val primed = remember { mutableStateOf(false) }
    // Derived from layout info, so readers update as the list scrolls. True when nothing is
    // visible or the last visible index is the final item. Example: 10 items with index 9 visible
    // gives true.
    val atBottom = remember {
        derivedStateOf {
            val l = listState.layoutInfo
            val last = l.visibleItemsInfo.lastOrNull()
            last == null || last.index >= l.totalItemsCount - 1
        }
    }
    val lastAutoLoad = remember { mutableLongStateOf(0L) }
    val replyTo = remember { mutableStateOf<NostrEvent?>(null) }
    val editing = remember { mutableStateOf<NostrEvent?>(null) }
    // Restored from prefs at first composition. With no remember key, it is not reloaded when the
    // room toggles.
    val draft = remember { mutableStateOf(prefs.getString("draft.$roomKey", "") ?: "") }
    val highlighted = remember { mutableStateOf<String?>(null) }
    val zoomUrl = remember { mutableStateOf<String?>(null) }
    val showModeration = remember { mutableStateOf(false) }
    // Whether the chat terms were accepted. Every send path checks it and opens the terms sheet
    // instead when it is false.
    val accepted = remember { mutableStateOf(prefs.getBoolean(RULES_KEY, false)) }
    val showRules = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<SelectedEvent?>(null) }
    val reactionTarget = remember { mutableStateOf<SelectedEvent?>(null) }
    val showZap = remember { mutableStateOf(false) }
    val zapTarget = remember { mutableStateOf<NostrEvent?>(null) }
    val showInfo = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val pendingImage = remember { mutableStateOf<Uri?>(null) }
    val showPicker = remember { mutableStateOf(false) }
    val showStickers = remember { mutableStateOf(false) }
    val showYourPaynym = remember { mutableStateOf(false) }

    // The draft is kept for the room that is open when the screen goes.
    val loungeNow = rememberUpdatedState(lounge.value)
    // DisposableEffect(Unit) captures its inputs once, so these updated states let the dispose
    // logic see the room and draft current at the moment the screen leaves.
    val draftNow = rememberUpdatedState(draft.value)
    DisposableEffect(Unit) { CommunityDraftDispose(prefs, loungeNow, draftNow) }
    DisposableEffect(Unit) { nostrChatScreenDisposable() }

    // Land at the newest message once, then follow it; our own post always brings the list down.
    // "At the bottom" is judged against the rows shown before these arrived (the new ones are
    // already laid out below the screen).
    val shownRows = remember { mutableIntStateOf(0) }
    LaunchedEffect(rows.size) {
        // before holds the previous count; the stored count moves to the current size in the same
        // step.
        val before = shownRows.intValue.also { shownRows.intValue = rows.size }
        if (rows.isEmpty()) return@LaunchedEffect
        // The first non-empty list jumps to its end without animation and then marks the list
        // primed.
        if (!primed.value) { listState.scrollToItem(rows.lastIndex); primed.value = true }
        else if ((listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) >= before - 1 || rows.last().m.pubkey == myPubkey)
            community11ScrollToEnd(listState, rows)
    }
    // Seen up to the newest message while the room is on screen.
    LaunchedEffect(active, rows.lastOrNull()?.m?.id) {
        // Keyed on the newest id, so each arrival while the room is active moves the stored mark
        // to that message's created_at. Search filtering does not affect this, because the mark
        // uses the full rows.
        if (active) rows.lastOrNull()?.let { prefs.edit().putLong("read.$roomKey", it.m.created_at).apply() }
    }
    // A picked picture goes to the room and reply of the moment it was picked.
    LaunchedEffect(pendingImage.value) {
        // Clearing the value below re-triggers this effect, and the null check ends that run.
        val uri = pendingImage.value ?: return@LaunchedEffect
        // The reply is captured here, so the picture goes with the reply and room current at pick
        // time, even if they change during the upload.
        val reply = replyTo.value
        sendPickedMedia(client, ctx, if (lounge.value) PendingMedia.LOUNGE else PendingMedia.ROOM, uri, uploading, replyTo, reply, lounge.value)
        pendingImage.value = null
    }
    // ImagePickedAction receives the picker result together with pendingImage and the other states
    // it may set.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(),
        ImagePickedAction(scope, uploading, pendingImage, showPicker, client, ctx))

    val pending by PendingMedia.items.collectAsState()
    // Only uploads for the room on screen are listed, after the messages.
    val roomPending = pending.filter { it.scope == if (lounge.value) PendingMedia.LOUNGE else PendingMedia.ROOM }

    Column(Modifier.fillMaxSize()) {
        // Returning from the Column shows only the locked panel. The sheets and dialogs after the
        // Column are still composed.
        if (locked) {
            LoungeLocked()
            return@Column
        }
        // Built once per composition and called with each index, reading its row from items.
        val chatRowItem = ChatRowItem(items, searching, rows, primed, atBottom, uiState, client, moderated, myPubkey, lounge,
            lastAutoLoad, showModeration, replyTo, links, scope, listState, clip, ctx, onProfile, onDm, onMine, highlighted,
            zoomUrl, editing, draft)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp).testTag("room"), state = listState) {
                // The empty text depends on whether the user is searching, in the lounge, or in
                // the community; the share-yours link appears only when not searching.
                if (items.isEmpty()) item {
                    Text(stringResource(if (searching) R.string.chat_search_empty else if (lounge.value) R.string.chat_empty_lounge else R.string.chat_empty_community),
                        Modifier.fillMaxWidth().padding(24.dp), color = PyTheme.faint, style = ChatStyle.mono(10f))
                    if (!searching) OneLine(stringResource(R.string.chat_share_mine_with_us), ChatStyle.mono(10f, FontWeight.ExtraBold), PyTheme.primary,
                        Modifier.clickableNoRipple { Haptics.tap(); onOpenSetup() }.padding(horizontal = 24.dp))
                }
                // Keys are message ids. The content type separates header rows (1) from plain rows
                // (0), so compositions are reused only between rows of the same shape.
                items(items.size, key = CommunityItemKey({ (it as ChatRow).m.id }, items),
                    contentType = CommunityItemContentType({ if ((it as ChatRow).header) 1 else 0 }, items)) { i -> chatRowItem(this, i) }
                items(roomPending.size) { i -> PendingMediaItemContent(this, i, roomPending) }
            }
        }
        if (s.powWorking) OneLine(stringResource(R.string.chatx_pow_sending), ChatStyle.mono(8f), PyTheme.faint, Modifier.padding(horizontal = 12.dp))
        // Shown until tapped; the tap clears the rejection through the client.
        s.lastRejection?.let { r ->
            OneLine(stringResource(R.string.chat_rejection, r), ChatStyle.mono(8f), PyTheme.danger,
                Modifier.padding(horizontal = 12.dp).clickableNoRipple { client.setRejection(null) })
        }
        RoomComposer(
            client, lounge.value, draft, replyTo, editing, uploading.value, accepted, showRules,
            onAttach = { showPicker.value = true }, onStickers = { showStickers.value = true },
        )
    }

    // "photo" opens the system picker limited to images. Any other id closes the sheet and opens
    // the PayNym dialog.
    if (showPicker.value) ChatAttachSheet(
        listOf(
            ChatAttachItem("photo", Icons.Outlined.Image, PyTheme.primary, stringResource(R.string.chatx_attach_photo), stringResource(R.string.chatx_attach_photo_detail)),
            ChatAttachItem("paynym", Icons.Outlined.QrCode2, PyTheme.primaryDim, stringResource(R.string.chatx_attach_paynym), stringResource(R.string.chatx_attach_paynym_detail)),
        ),
        onDismiss = { showPicker.value = false },
    ) { id ->
        if (id == "photo") pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        else { showPicker.value = false; showYourPaynym.value = true }
    }
    if (showYourPaynym.value) YourPaynymDialog { showYourPaynym.value = false }
    // A sticker is posted as its code string, with the pending reply, and the reply is then
    // cleared. Without accepted terms, the terms sheet opens instead.
    if (showStickers.value) StickerPickerSheet(StickerSeed.mine(ctx), onClose = { showStickers.value = false }) { code ->
        if (!accepted.value) showRules.value = true
        else { client.post(code, replyTo.value, lounge.value); replyTo.value = null }
    }
    if (showRules.value) ChatTermsSheet(AcceptRulesAction(client, prefs, accepted, showRules, primed, replyTo)) { showRules.value = false }
    if (showModeration.value) ShaSheet(stringResource(R.string.mod_title), onClose = { showModeration.value = false }) {
        Text(stringResource(R.string.mod_sheet_body), color = PyTheme.fg, style = ChatStyle.mono(10f))
        SheetAction(stringResource(R.string.mod_ok), PyTheme.primary) { showModeration.value = false }
    }
    // A non-null URL opens the full, uncropped picture; tapping the picture or dismissing the
    // dialog clears it.
    zoomUrl.value?.let { url ->
        ChatDialog({ zoomUrl.value = null }) {
            ChatPicture(url, crop = false, modifier = Modifier.fillMaxWidth(), onClick = { zoomUrl.value = null })
        }
    }
    if (showMentions.value) ShaSheet(stringResource(R.string.chatx_mentions), onClose = { showMentions.value = false }) {
        // Ids of our own messages, rebuilt only when the message list changes.
        val mine = remember(all) { all.filter { it.pubkey == myPubkey }.map { it.id }.toSet() }
        // Replies are other people's messages whose reply parent is one of our own messages.
        val replies = all.filter { m -> m.pubkey != myPubkey && client.replyParentId(m) in mine }
        // At most one pinned entry: the newest official announcement that is not hidden.
        val pinned = all.filter { it.pubkey == ReleaseAnnouncement.OFFICIAL_PUBKEY && it.id !in links.hidden }.takeLast(1)
        // Counted against the same fixed read mark as the unread line. Example: mark 1000 and
        // replies at 900, 1100 and 1200 give 2.
        val unread = replies.count { it.created_at > readUpTo }
        LazyColumn(Modifier.fillMaxWidth().height(420.dp)) {
            // hasEarlier is true while the client has not reached the start of the history.
            CommunityMessageList(all, replies, pinned, !s.reachedStart, primed, selected, atBottom, uiState, client, unread, myPubkey,
                replyTo, reactionTarget, showModeration, links, scope, listState, clip, ctx, onDm, onProfile,
                { showMentions.value = false }, showRules, showZap, zapTarget, showInfo)(this)
        }
    }
    selected.value?.let { sel ->
        RoomMessageActions(sel, client, replyTo, ctx, scope, clip, onDm) { selected.value = null }
    }
    // Each rune reacts with its glyph on the selected event and then closes the sheet.
    reactionTarget.value?.let { sel ->
        ShaSheet(stringResource(R.string.chat_react), onClose = { reactionTarget.value = null }) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                RuneReactions.runes.forEach { rune ->
                    Box(Modifier.border(1.dp, PyTheme.line2, PyBox).clickableNoRipple(rune.glyph) {
                        ReactAction(client, sel.event)(rune.glyph); reactionTarget.value = null
                    }.padding(10.dp)) { RuneMark(rune, PyTheme.primary, 20.dp) }
                }
            }
        }
    }
    // Opens only when both the flag and a target are set. The pay button appears only if the
    // author has a known address, and it passes the address, a null amount and the author's
    // pubkey.
    if (showZap.value) zapTarget.value?.let { m ->
        val address = s.peerAddresses[m.pubkey]
        ShaSheet(stringResource(R.string.chatx_pay), onClose = { showZap.value = false }) {
            Text(address ?: stringResource(R.string.chatx_no_address), color = PyTheme.fg, style = ChatStyle.mono(10f))
            if (address != null) SheetAction(stringResource(R.string.dm_pay), PyTheme.primary) {
                showZap.value = false; openPay(address, null, m.pubkey)
            }
        }
    }
    if (showInfo.value) ShaSheet(stringResource(R.string.chatterms_title), onClose = { showInfo.value = false }) { ChatTermsBody() }
}

/** The lounge without membership: what's inside and the way in. */
@Composable
private fun LoungeLocked() {
    // Shown in place of the room when the tier does not open the lounge.
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.chatx_lounge_title), color = PyTheme.hero, style = ChatStyle.mono(16f, FontWeight.ExtraBold))
        Text(stringResource(R.string.chatx_lounge_inside), color = PyTheme.fg, style = ChatStyle.mono(10f))
        val get = stringResource(R.string.chatx_get_whale)
        OneLine(get, ChatStyle.mono(11f, FontWeight.ExtraBold), PyTheme.bg,
            Modifier.background(PyTheme.primary, PyBox).clickableNoRipple(get) {
                // Opens the paywall for the lounge gate instead of entering the room.
                Haptics.tap(); PaywallBus.present(PaywallContext.gate(TierGate.LOUNGE))
            }.padding(horizontal = 18.dp, vertical = 10.dp))
    }
}

/**
 * The room's composer: the reply or edit bar, "+" for attachments, the field with its sticker
 * button, and send (or hold to record a voice note while the field is empty).
 */
@Composable
private fun RoomComposer(
    client: NostrClient,
    lounge: Boolean,
    draft: MutableState<String>,
    replyTo: MutableState<NostrEvent?>,
    editing: MutableState<NostrEvent?>,
    uploading: Boolean,
    accepted: MutableState<Boolean>,
    showRules: MutableState<Boolean>,
    onAttach: () -> Unit,
    onStickers: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    replyTo.value?.let { r ->
        ComposerBar(stringResource(R.string.chat_replying_to, client.name(r.pubkey)), DmReplyLine(r.content)) { replyTo.value = null }
    }
    editing.value?.let { e ->
        ComposerBar(stringResource(R.string.chat_editing), DmReplyLine(e.content)) { editing.value = null; draft.value = "" }
    }
    // Order matters: blank text does nothing, and without accepted terms the rules sheet opens
    // with the draft kept. An active edit wins over a reply, and only after sending are the draft,
    // reply and edit cleared.
    fun send() {
        val text = draft.value.trim()
        if (text.isEmpty()) return
        if (!accepted.value) { showRules.value = true; return }
        val e = editing.value
        if (e != null) client.edit(e, text) else client.post(text, replyTo.value, lounge)
        Haptics.thock()
        draft.value = ""; replyTo.value = null; editing.value = null
    }
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ComposerPlus(uploading, stringResource(R.string.chatx_attach), onAttach)
        ChatComposerField(draft.value, { draft.value = it },
            stringResource(if (lounge) R.string.chat_input_lounge else R.string.chat_input_community),
            Modifier.weight(1f).testTag("composer"), onStk = onStickers)
        // The voice button replaces send only while the field is blank and nothing is being
        // edited. The reply is captured before it is cleared, so the recorded note is still posted
        // as that reply.
        if (draft.value.isBlank() && editing.value == null) VoiceButton(
            onVoice = { take ->
                val reply = replyTo.value
                PendingMedia.sendRoomVoice(if (lounge) PendingMedia.LOUNGE else PendingMedia.ROOM, take) { client.post(it, reply, lounge) }
                replyTo.value = null
            },
        ) else ComposerSend(stringResource(R.string.chatx_send), draft.value.isNotBlank()) { send() }
    }
}

/** The bar above the composer naming what is being replied to or edited; ✕ drops it. */
@Composable
internal fun ComposerBar(title: String, line: String, onClose: () -> Unit) {
    // Bordered bar with title and preview line stacked; the ✕ on the right calls onClose.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp).border(1.dp, PyTheme.line2, PyBox).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            OneLine(title, ChatStyle.mono(8f, FontWeight.ExtraBold), PyTheme.primary)
            OneLine(line, ChatStyle.mono(9f), PyTheme.faint)
        }
        OneLine("✕", ChatStyle.mono(14f), PyTheme.primaryDim, Modifier.clickableNoRipple(stringResource(R.string.chatx_close), onClose).padding(6.dp))
    }
}

/**
 * The first line of a message, used as its one-line preview.
 */
private fun DmReplyLine(text: String) = com.dalvitor.pyblock.data.nostr.DmReply.firstLine(text)

/** The chat terms: the rules, then agree. */
@Composable
private fun ChatTermsSheet(onAgree: () -> Unit, onClose: () -> Unit) {
    // The terms body followed by the agree disclaimer and button; the button runs the given
    // onAgree.
    ShaSheet(stringResource(R.string.chatterms_title), onClose = onClose) {
        ChatTermsBody()
        Text(stringResource(R.string.chatterms_agree_disclaimer), color = PyTheme.faint, style = ChatStyle.mono(8f))
        SheetAction(stringResource(R.string.chatterms_agree_button), PyTheme.primary, onAgree)
    }
}

@Composable
private fun ChatTermsBody() {
    Text(stringResource(R.string.chatterms_intro), color = PyTheme.fg, style = ChatStyle.mono(10f))
    // Four rule sections, each a bold title followed by its body text.
    listOf(
        R.string.chatterms_rule_zero_tolerance_title to R.string.chatterms_rule_zero_tolerance_body,
        R.string.chatterms_rule_identity_title to R.string.chatterms_rule_identity_body,
        R.string.chatterms_rule_report_title to R.string.chatterms_rule_report_body,
        R.string.chatterms_rule_block_title to R.string.chatterms_rule_block_body,
    ).forEach { (t, b) ->
        Spacer(Modifier.height(8.dp))
        OneLine(stringResource(t), ChatStyle.mono(9f, FontWeight.ExtraBold), PyTheme.primary)
        Text(stringResource(b), color = PyTheme.fg, style = ChatStyle.mono(9f))
    }
    Spacer(Modifier.height(8.dp))
}

// ── Mentions view ───────────────────────────────────────────────────────────────

/**
 * The mentions view's list: the pinned announcement, then the replies to our posts (the unread
 * ones counted), each a [MessageRowContent]; a long press opens the message's actions, the rune
 * opens the reaction picker, and PAY tips the author.
 */
internal fun communityMessageList(
    messages: List<NostrEvent>,
    replies: List<NostrEvent>,
    pinned: List<NostrEvent>,
    hasEarlier: Boolean,
    primed: MutableState<Boolean>,
    selected: MutableState<SelectedEvent?>,
    atBottom: State<Boolean>,
    uiState: State<NostrUiState>,
    client: NostrClient,
    unreadCount: Int,
    myPubkey: String,
    replyTo: MutableState<NostrEvent?>,
    reactionTarget: MutableState<SelectedEvent?>,
    showModeration: MutableState<Boolean>,
    links: ReleaseAnnouncement.Companion.Links,
    scope: CoroutineScope,
    listState: LazyListState,
    clipboard: ClipboardManager,
    context: Context,
    onDm: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
    onBack: () -> Unit,
    showRules: MutableState<Boolean>,
    showZap: MutableState<Boolean>,
    zapTarget: MutableState<NostrEvent?>,
    showInfo: MutableState<Boolean>,
    listScope: LazyListScope?,
) {
    // Without a list scope, nothing is added.
    val list = listScope ?: return
    // Builds a row from a message. The reply target and preview come from its reply parent id, and
    // the preview is empty when the parent is not known. A reply is highlighted when it is among
    // the last unreadCount replies. Example: 5 replies with 2 unread highlight the last two.
    fun row(m: NostrEvent, first: Boolean) = MessageRowContent(
        message = m, mine = m.pubkey == myPubkey, authorName = client.name(m.pubkey),
        verified = client.handleFor(m.pubkey) != null,
        announcement = links.companionOf[m.id] ?: ReleaseAnnouncement.parse(m, releaseVerify),
        createdAt = m.created_at, text = m.content, avatarUrl = client.paynymFor(m.pubkey) ?: m.pubkey,
        reactions = reactionSummary(uiState.value, m.id, myPubkey), sendStatus = uiState.value.sendStatus[m.id],
        myPubkey = myPubkey, replyTarget = client.replyParentId(m)?.let { client.message(it) },
        replyPreview = client.replyParentId(m)?.let { p -> client.message(p)?.content?.let(::DmReplyLine) } ?: "",
        zapTotal = 0L, highlighted = m.created_at > 0 && unreadCount > 0 && m in replies.takeLast(unreadCount),
        onReact = ReactAction(client, m),
        onDm = { pk -> onBack(); onDm(pk) },
        onReply = { ReplyAction(m, replyTo)(); onBack() },
        onCopy = CopyAction(clipboard, m, context),
        onLongPress = { selected.value = SelectedEvent(m, m.pubkey == myPubkey) },
        onTranslate = { reactionTarget.value = SelectedEvent(m, m.pubkey == myPubkey) },
        onShare = { client.copyNevent(m.id) },
        onRetry = RetryAction(client, m),
        onDelete = { client.retract(m) },
        onOpenProfile = ProfileAction({ pk -> onBack(); onOpenProfile(pk) }, m),
        onOpenLink = { url -> runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url))) } },
        showAvatar = true, showName = true,
        onZap = { zapTarget.value = m; showZap.value = true },
        translatedText = null, onMention = { pk -> onBack(); onOpenProfile(pk) },
        mediaUrl = (ChatShareMsg.parse(m.content) as? ChatShareMsg.Image)?.url, isFirst = first,
        changed = 0, changed1 = 0, changed2 = 0, changed3 = 0, defaults = 0, defaults1 = 0,
    )
    // The "pin:" and "re:" prefixes keep keys distinct when the pinned announcement is also listed
    // among the replies.
    if (pinned.isNotEmpty()) list.items(pinned, key = { "pin:" + it.id }) { m -> row(m, true)() }
    list.item {
        OneLine(stringResource(R.string.chatx_mentions_n, unreadCount), ChatStyle.mono(8f, FontWeight.ExtraBold), PyTheme.faint,
            Modifier.padding(vertical = 6.dp), letterSpacing = 1.sp)
    }
    if (replies.isEmpty()) list.item {
        Text(stringResource(R.string.chatx_mentions_none), color = PyTheme.faint, style = ChatStyle.mono(9f))
    }
    // Only the first reply gets isFirst, which drops its top padding.
    list.items(replies.size, key = { "re:" + replies[it].id }) { i -> row(replies[i], i == 0)() }
    // "Load earlier" is offered only when older history remains and at least one reply is listed.
    if (hasEarlier && replies.isNotEmpty()) list.item {
        OneLine(stringResource(R.string.chatx_load_earlier), ChatStyle.mono(9f, FontWeight.ExtraBold), PyTheme.primary,
            Modifier.fillMaxWidth().clickableNoRipple(LoadEarlierAction(client, uiState)).padding(vertical = 8.dp))
    }
}

/**
 * A compact room message row (the mentions view): robot, name, time, the quoted line, the body or
 * its translation, reactions; tap replies, long press opens the actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun messageRow(
    message: NostrEvent, mine: Boolean, authorName: String, verified: Boolean, announcement: ReleaseAnnouncement?,
    createdAt: Long, text: String, avatarUrl: String, reactions: List<Reaction>, sendStatus: SendStatus?,
    myPubkey: String, replyTarget: NostrEvent?, replyPreview: String, zapTotal: Long, highlighted: Boolean,
    onReact: (String) -> Unit, onDm: (String) -> Unit, onReply: () -> Unit, onCopy: () -> Unit, onLongPress: () -> Unit,
    onTranslate: () -> Unit, onShare: () -> Unit, onRetry: () -> Unit, onDelete: () -> Unit, onOpenProfile: () -> Unit,
    onOpenLink: (String) -> Unit, showAvatar: Boolean, showName: Boolean, onZap: () -> Unit, translatedText: String?,
    onMention: (String) -> Unit, mediaUrl: String?, isFirst: Boolean,
) {
    // Tapping replies; a long press gives a warning haptic and then opens the actions. A
    // highlighted row gets a faint primary tint.
    Row(
        Modifier.fillMaxWidth().padding(top = if (isFirst) 0.dp else 6.dp)
            .background(if (highlighted) PyTheme.primary.copy(alpha = 0.08f) else Color.Transparent, PyBox)
            .combinedClickable(remember { MutableInteractionSource() }, null, onLongClick = { Haptics.warning(); onLongPress() }, onClick = onReply)
            .padding(6.dp),
    ) {
        if (showAvatar) Box(Modifier.clickableNoRipple(onOpenProfile)) { ChatRobot(avatarUrl, 24.dp) }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            if (showName) Row(verticalAlignment = Alignment.CenterVertically) {
                OneLine(authorName + if (verified) " ✓" else "", ChatStyle.mono(9f, FontWeight.ExtraBold), PyTheme.primary)
                Spacer(Modifier.width(6.dp))
                OneLine(ChatStyle.timeOnly(createdAt), ChatStyle.mono(7f), PyTheme.faint)
            }
            // The quoted line appears only when the message replies to one of ours.
            if (replyTarget != null && replyTarget.pubkey == myPubkey) OneLine("↩ $replyPreview", ChatStyle.mono(8f), PyTheme.faint)
            // A release card takes precedence over a picture, and a picture over text; the text
            // uses the translation when one is given.
            when {
                announcement != null -> ReleaseCardView(announcement)
                mediaUrl != null -> ChatPicture(mediaUrl, crop = true, modifier = Modifier.width(120.dp), onClick = { onOpenLink(mediaUrl) })
                else -> Text(ChatMarkdown.safeCached(translatedText ?: text, PyTheme.primary), color = PyTheme.fg, style = ChatStyle.mono(10f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                reactions.forEach { r -> Row(Modifier.clickableNoRipple { onReact(r.emoji) }) { ReactionMark(r.emoji, PyTheme.primaryDim); OneLine("${r.count}", ChatStyle.mono(7f), PyTheme.faint) } }
                OneLine("ᛉ", ChatStyle.mono(10f), PyTheme.primaryDim, Modifier.clickableNoRipple(onTranslate))
                // Pay and DM appear only on other people's messages; pay shows its total only when
                // it is above zero.
                if (!mine) OneLine(stringResource(R.string.dm_pay) + if (zapTotal > 0) " $zapTotal" else "", ChatStyle.mono(8f, FontWeight.ExtraBold),
                    PyTheme.primaryDim, Modifier.clickableNoRipple(onZap))
                if (!mine) OneLine("✉", ChatStyle.mono(10f), PyTheme.primaryDim, Modifier.clickableNoRipple { onDm(message.pubkey) })
                // Send-again appears only on our own messages whose status is FAILED.
                if (mine && sendStatus == SendStatus.FAILED) OneLine(stringResource(R.string.chatx_send_again), ChatStyle.mono(8f), PyTheme.danger, Modifier.clickableNoRipple(onRetry))
            }
        }
    }
}

/** The actions sheet of a room message picked in the mentions view. */
@Composable
private fun RoomMessageActions(
    sel: SelectedEvent,
    client: NostrClient,
    replyTo: MutableState<NostrEvent?>,
    ctx: Context,
    scope: CoroutineScope,
    clip: ClipboardManager,
    onDm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val m = sel.event
    // A fresh translation holder for each message id, so switching messages starts untranslated.
    val translation = remember(m.id) { MsgTranslation() }
    ShaSheet(client.name(m.pubkey), onClose = onDismiss) {
        MessageActionsContent(
            onReply = ReplyAction(m, replyTo), canReply = true,
            onCopy = CopyAction(clip, m, ctx), canCopy = stickerOf(m.content) == null,
            translation = translation, context = ctx, scope = scope, message = m,
            shareMsg = ChatShareMsg.parse(m.content), sticker = stickerOf(m.content), voiceNote = VoiceNote.parse(m.content),
            onShare = { client.copyNevent(m.id) }, canShare = true,
            onDelete = { client.retract(m) }, canDelete = sel.mine,
            onReport = ReportMessageAction(client, m), onBlock = { BlockUserAction(client, m)(true) },
            onDismiss = onDismiss, onDm = onDm, replyTo = replyTo,
        )()
    }
}

/** The rows of a room message's actions; each action closes the sheet. */
@Composable
internal fun messageActionsContent(
    onReply: () -> Unit, canReply: Boolean, onCopy: () -> Unit, canCopy: Boolean, translation: MsgTranslation,
    context: Context, scope: CoroutineScope, message: NostrEvent, shareMsg: ChatShareMsg?, sticker: StickerCode?,
    voiceNote: VoiceNote.Note?, onShare: () -> Unit, canShare: Boolean, onDelete: () -> Unit, canDelete: Boolean,
    onReport: () -> Unit, onBlock: () -> Unit, onDismiss: () -> Unit, onDm: (String) -> Unit, replyTo: MutableState<NostrEvent?>,
) {
    // The translation holder wrapped in state and handed to TranslateAction.
    val translationState = remember { mutableStateOf(translation) }
    Column {
        translation.translated?.let { Text(it, color = PyTheme.fg, style = ChatStyle.mono(10f)) }
        TranslationFooter(translation)
        // Reply is hidden when the composer is already replying to this message.
        if (canReply && replyTo.value?.id != message.id) SheetAction(stringResource(R.string.chat_reply), PyTheme.fg) { onDismiss(); onReply() }
        if (canCopy) SheetAction(stringResource(R.string.chatx_copy), PyTheme.fg) { onDismiss(); onCopy() }
        // Only text is translated: not a picture, a sticker or a voice note.
        if (shareMsg == null && sticker == null && voiceNote == null) SheetAction(
            stringResource(if (translation.showing) R.string.chat_show_original else R.string.chat_translate), PyTheme.fg,
            TranslateAction(translation, context, scope, message, translationState))
        if (canShare) SheetAction(stringResource(R.string.chatx_copy_link), PyTheme.fg) { onDismiss(); onShare() }
        SheetAction(stringResource(R.string.chatx_message_dm), PyTheme.fg) { onDismiss(); onDm(message.pubkey) }
        // Our own messages offer delete; other people's offer report and block instead.
        if (canDelete) SheetAction(stringResource(R.string.chat_delete_title), PyTheme.danger) { onDismiss(); onDelete() }
        else {
            SheetAction(stringResource(R.string.chat_report_message), PyTheme.danger) { onDismiss(); onReport() }
            SheetAction(stringResource(R.string.chat_block_user), PyTheme.danger) { onDismiss(); onBlock() }
        }
    }
    // Composed alongside the actions and given the same translation holder and the message text.
    ModelDownloadSheet(translation, context, scope, message.content)
}
