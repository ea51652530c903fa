/*
 * Draws the direct-message screens: the inbox, one thread with its composer and sheets, the
 * thread's message list, the voice-note button and the profile sheet. Each screen collects the
 * client's state flow and recomposes from that snapshot, while user choices live in remembered
 * MutableStates that DmThread creates and passes down to the list, the row menu and the send
 * helpers. A long press follows a fixed path: the row sets actionsFor, an effect turns that into
 * DmRowMenu.open, and DmThread draws whatever DmRowMenu.open holds as a sheet. Sheets are opened
 * by setting their flag or value and closed by clearing it, usually before the chosen action runs.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CurrencyBitcoin
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.chat.ChatTranslator
import com.dalvitor.pyblock.data.chat.DmTranslations
import com.dalvitor.pyblock.data.chat.ReceiptCheck
import com.dalvitor.pyblock.data.chat.VoiceRecorder
import com.dalvitor.pyblock.data.nostr.BackupRelays
import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.Delivery
import com.dalvitor.pyblock.data.nostr.DmReply
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.util.Bech32
import com.dalvitor.pyblock.data.util.PaymentReceipt
import com.dalvitor.pyblock.data.util.PaymentUri
import com.dalvitor.pyblock.data.wallet.WalletActivityCache
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletSyncManager
import com.dalvitor.pyblock.data.wallet.BdkNode
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.push.DmNotifications
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.QrCode
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.stickers.StickerPickerSheet
import com.dalvitor.pyblock.ui.stickers.StickerSeed
import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Inbox ───────────────────────────────────────────────────────────────────────

/** A hex key from a pasted npub or 64-hex key; null when it is neither. */
internal fun peerKeyOf(text: String): String? {
    // Surrounding whitespace and one leading "nostr:" go first, so " nostr:npub1… " and "npub1…"
    // are read alike.
    val t = text.trim().removePrefix("nostr:")
    // Only 64 lowercase hex digits pass as a raw key; uppercase hex does not match here and goes
    // on to Bech32 decoding.
    if (t.length == 64 && t.all { it in '0'..'9' || it in 'a'..'f' }) return t
    // Text that Bech32.decode rejects yields null straight away.
    val (hrp, data) = Bech32.decode(t) ?: return null
    // Only an "npub" payload of exactly 32 values is accepted, each written as two hex digits, so
    // the result has the same 64-digit form as the raw-hex branch; any other prefix or length
    // gives null.
    return if (hrp == "npub" && data.size == 32) data.joinToString("") { "%02x".format(it) } else null
}

/**
 * The DM inbox: one row per correspondent (blocked ones left out), newest first, with the last
 * line and the unread count; a long press offers to block, and a key can be pasted to start a chat.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DmInbox(client: NostrClient, onOpen: (String) -> Unit) {
    // Delegating to collectAsState makes every new client state recompose the inbox with a fresh
    // snapshot s.
    val s by client.state.collectAsState()
    val ctx = LocalContext.current
    // Recomputed only when the conversations map or the blocked set changes. Kept peers are
    // unblocked and have at least one non-system message, and are ordered by their newest
    // createdAt; for example, peers last active at 300, 500 and 100 come out in the order 500,
    // 300, 100.
    val peers = remember(s.conversations, s.blockedUsers) {
        s.conversations.filter { (p, l) -> p !in s.blockedUsers && l.any { !DmReply.isSystem(it) } }
            .entries.sortedByDescending { e -> e.value.maxOfOrNull { it.createdAt } ?: 0L }.map { it.key }
    }
    // Counts incoming, non-system messages newer than our read mark for the peer; with no mark, 0
    // is used and every such message counts. Example: mark 100, incoming at 90, 120 and 130 gives
    // 2.
    fun unread(peer: String): Int {
        val read = s.myReadUpTo[peer] ?: 0L
        return s.conversations[peer].orEmpty().count { !it.mine && it.createdAt > read && !DmReply.isSystem(it) }
    }
    // Being a set, it keys the effect below, which restarts only when the set of peers with unread
    // messages changes.
    val unreadPeers = peers.filter { unread(it) > 0 }.toSet()
    // Notifications of threads read elsewhere go away.
    LaunchedEffect(unreadPeers) { DmNotifications.sync(ctx, unreadPeers) }
    // Holds the peer whose block is awaiting confirmation; null keeps the block sheet hidden.
    val blockPeer = remember { mutableStateOf<String?>(null) }
    val newChat = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            OneLine(stringResource(R.string.chatx_dms), ChatStyle.mono(9f, FontWeight.ExtraBold), PyTheme.faint, Modifier.weight(1f), letterSpacing = 2.sp)
            // Tapping "+ message" raises newChat, which shows the key-entry sheet at the bottom of
            // this function.
            OneLine("+ " + stringResource(R.string.chatx_message), ChatStyle.mono(9f, FontWeight.ExtraBold), PyTheme.primary,
                Modifier.clickableNoRipple { Haptics.tap(); newChat.value = true })
        }
        // The hint sits above the list, which is still composed, only empty.
        if (peers.isEmpty()) Text(stringResource(R.string.dm_no_messages_hint), Modifier.padding(24.dp), color = PyTheme.faint, style = ChatStyle.mono(10f))
        LazyColumn(Modifier.fillMaxSize().testTag("inbox")) {
            // Peers are map keys and so unique, which keeps the item keys unique; when the key
            // function yields null, the index is used instead.
            items(peers.size, key = { i -> DMInboxItemKey({ it }, peers)(i) ?: i }, contentType = DMInboxItemContentType(DMInboxNullKey, peers)) { i ->
                val peer = peers[i]
                // The preview and the time both come from the last non-system message; a thread of
                // only system messages has no preview, though such peers are already filtered out
                // of peers.
                val last = s.conversations[peer].orEmpty().lastOrNull { !DmReply.isSystem(it) }
                val n = unread(peer)
                // A long press only stores the peer for the block sheet; a plain click opens the
                // thread through onOpen.
                Row(
                    Modifier.fillMaxWidth().combinedClickable(remember { MutableInteractionSource() }, null,
                        onLongClick = DMInboxBlockPeerAction(peer, blockPeer), onClick = DMInboxOpenAction(onOpen, peer))
                        .padding(horizontal = 12.dp, vertical = 10.dp).testTag("peer:$peer"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar seed is the peer's paynym when the client knows one, otherwise
                    // its hex key.
                    ChatRobot(client.paynymFor(peer) ?: peer, 34.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        OneLine(client.name(peer), ChatStyle.mono(11f, FontWeight.ExtraBold), PyTheme.fg)
                        // Text messages show their own line; photos, payments, stickers, voice
                        // notes and anything else show a fixed localized label instead.
                        last?.let { m ->
                            val line = when (val k = DmReply.kind(m.text)) {
                                is DmReply.Kind.Text -> k.line
                                DmReply.Kind.Photo -> stringResource(R.string.dmr_photo)
                                DmReply.Kind.Payment -> stringResource(R.string.dmr_payment)
                                DmReply.Kind.Sticker -> stringResource(R.string.f5push_sticker)
                                DmReply.Kind.Voice -> stringResource(R.string.voice_note)
                                DmReply.Kind.Other -> stringResource(R.string.dmr_message)
                            }
                            // Our own last message gets the "you" prefix before the line.
                            OneLine((if (m.mine) stringResource(R.string.dm_you_prefix) else "") + line, ChatStyle.mono(9f), PyTheme.faint)
                        }
                    }
                    last?.let { OneLine(ChatStyle.timeOnly(it.createdAt), ChatStyle.mono(7f), PyTheme.faint) }
                    // The unread badge appears only when n is above zero.
                    if (n > 0) OneLine("$n", ChatStyle.mono(8f, FontWeight.ExtraBold), PyTheme.bg,
                        Modifier.padding(start = 6.dp).background(PyTheme.primary, PyBox).padding(horizontal = 5.dp, vertical = 1.dp))
                }
            }
        }
    }
    // Every action in this sheet clears blockPeer first, so the sheet closes whichever one is
    // tapped.
    blockPeer.value?.let { peer ->
        ShaSheet(stringResource(R.string.chatx_block), PyTheme.danger, { blockPeer.value = null }) {
            Text(stringResource(R.string.chatx_block_confirm, client.name(peer)), color = PyTheme.fg, style = ChatStyle.mono(10f))
            // BlockAction is built with an empty callback and invoked with true.
            SheetAction(stringResource(R.string.chatx_block), PyTheme.danger) { blockPeer.value = null; BlockAction(client, peer, {})(true) }
            SheetAction(stringResource(R.string.chatx_cancel), PyTheme.faint) { blockPeer.value = null }
        }
    }
    // The text state is remembered inside this branch, so closing the sheet drops it and the next
    // opening starts empty.
    if (newChat.value) {
        val text = remember { mutableStateOf("") }
        ShaSheet(stringResource(R.string.chatx_message_dm), onClose = { newChat.value = false }) {
            ChatComposerField(text.value, { text.value = it }, stringResource(R.string.dm_npub), Modifier.fillMaxWidth().testTag("newchat"))
            // Parsed again on every recomposition; while the text is no valid key the action is
            // greyed and its tap does nothing.
            val key = peerKeyOf(text.value)
            SheetAction(stringResource(R.string.chatx_message), if (key != null) PyTheme.primary else PyTheme.faint) {
                // The sheet closes before the thread opens with the normalised hex key, never with
                // the raw pasted text.
                if (key != null) { newChat.value = false; onOpen(key) }
            }
        }
    }
}

// ── Thread ──────────────────────────────────────────────────────────────────────

/** The wallet's view of our payments, by txid, for the receipt cards. */
internal fun seenTxs(ctx: Context, wallets: List<VanityWallet>): Map<String, List<ReceiptCheck.Seen>> =
    ReceiptCheck.index(wallets.flatMap { w ->
        runCatching { WalletActivityCache.cached(ctx, w.id) }.getOrDefault(emptyList())
            .map { it.txid to ReceiptCheck.Seen(it.net, it.confirmed, it.height) }
    })

/** What the first wallet that knows [txid] says of its confirmation. */
internal fun confFor(ctx: Context, wallets: State<List<VanityWallet>>, txid: String): BdkNode.TxConf? =
    wallets.value.firstNotNullOfOrNull { w -> runCatching { WalletSyncManager.getNode(ctx, w).confStatus(txid) }.getOrNull() }

/**
 * A DM thread with [peer]: the encryption notice, the messages (each a [DmMessageItem]) and what
 * is on its way, the reply bar, and a composer for text, pictures, stickers, voice notes and
 * payment requests. A pay request's PAY goes to [openPay]; [onBack2] leads to the wallet when we
 * have no address to ask for payment with.
 */
@Composable
internal fun DmThread(
    client: NostrClient,
    peer: String,
    active: Boolean,
    onBack: () -> Unit,
    openPay: (String, Long?, String?) -> Unit,
    onBack2: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current
    // Kept as a State as well as read into s, because several helpers receive chatState and read
    // it again themselves.
    val chatState = client.state.collectAsState()
    val s = chatState.value
    // A peer with no conversation yet gives an empty thread, so a new chat renders with no rows.
    val thread = s.conversations[peer].orEmpty()
    val peerName = client.name(peer)
    // A paynym from the peer's payment state wins over the one the client maps from the key.
    val peerPaynym = s.peerPayPaynyms[peer] ?: client.paynymFor(peer)
    // isContact is asked again only when the peer or the thread length changes.
    val peerIsContact = remember(peer, thread.size) { client.isContact(peer) }
    val walletsState = WalletStore.wallets.collectAsState()
    // Null when there is no wallet; the request sheet then offers the wallet instead of a send
    // button.
    val myAddress = walletsState.value.firstOrNull()?.address
    // Rebuilt when the wallet list or the thread length changes; a wallet whose cache read throws
    // adds nothing rather than failing the screen.
    val seen = remember(walletsState.value, thread.size) { seenTxs(ctx, walletsState.value) }
    val bundles = remember(thread, seen) { receiptBundles(thread, seen) }
    // A blocked peer ends the thread: the composer below is replaced by an unblock link and the
    // list hides its retry row.
    val ended = peer in s.blockedUsers

    // thread.size + 1 counts the encryption notice item plus one item per message in the list
    // below.
    val pin = rememberPinnedChat(thread.size + 1)
    val highlighted = remember { mutableStateOf<String?>(null) }
    // Reply, edit and draft states are keyed by peer, so switching threads starts them afresh.
    val replyTo = remember(peer) { mutableStateOf<DMMessage?>(null) }
    val editing = remember(peer) { mutableStateOf<DMMessage?>(null) }
    val editingId = remember(peer) { mutableStateOf<String?>(null) }
    val draft = remember(peer) { mutableStateOf("") }
    // States without a key are kept across a change of peer for as long as DmThread stays in
    // composition.
    val detailMine = remember { mutableStateOf(false) }
    val detail = remember { mutableStateOf<PaymentReceipt?>(null) }
    val translations = remember(peer) { mutableStateOf(DmTranslations()) }
    val trDownload = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val askModels = remember { mutableStateOf<Pair<DMMessage, ChatTranslator.Result.NeedsModels>?>(null) }
    val askSource = remember { mutableStateOf<Pair<DMMessage, List<String>>?>(null) }
    val actionsFor = remember { mutableStateOf<DMMessage?>(null) }
    val receiptDetailId = remember { mutableStateOf<String?>(null) }
    val clipUrl = remember { mutableStateOf<ChatClip2Url?>(null) }
    val emojiPickerForId = remember { mutableStateOf<String?>(null) }
    val confirmDeleteForId = remember { mutableStateOf<String?>(null) }
    val hint = remember { mutableStateOf<String?>(null) }
    val uploading = remember { mutableStateOf(false) }
    val showAttach = remember { mutableStateOf(false) }
    val showStickers = remember { mutableStateOf(false) }
    val showRequest = remember { mutableStateOf(false) }
    val showContact = remember { mutableStateOf(false) }
    val showEncryption = remember { mutableStateOf(false) }
    val showPaynym = remember { mutableStateOf(false) }
    val showYourPaynym = remember { mutableStateOf(false) }
    val confirmBlock = remember { mutableStateOf(false) }
    val blossomPrefs = remember { roomPrefs(ctx) }
    // The saved Blossom address is read from preferences once; afterwards only this state and the
    // sheet's onUrl keep it current.
    val blossomUrl = remember { mutableStateOf(blossomPrefs.getString("blossom.url", null)) }
    val manageBlossom = remember { mutableStateOf(false) }
    val blossomOpBusy = remember { mutableStateOf(false) }
    val blossomOpError = remember { mutableStateOf<String?>(null) }
    val blossomAuth = remember { mutableStateOf("") }
    val relayStates = remember { mutableStateOf(emptyList<RelayStatus>()) }
    val loadingBolt12 = remember { mutableStateOf(false) }
    val bolt12 = remember { mutableStateOf<ParsedBolt12?>(null) }

    // Reading the thread on screen marks it read, tells the peer and clears its notifications.
    LaunchedEffect(active, peer, thread.lastOrNull()?.id) {
        // While the thread is not active nothing is marked. Because the effect is keyed on the
        // last message id, a message arriving while the thread is open marks it read again and
        // clears its notifications.
        if (!active) return@LaunchedEffect
        client.markRead(peer)
        DmNotifications.cancelPeer(ctx, peer)
    }
    // Reruns only when the connected flag changes: the primary relay reflects that flag, and every
    // backup relay shares one enabled flag.
    LaunchedEffect(s.connected) {
        relayStates.value = listOf(RelayStatus(BackupRelays.primary(ctx), s.connected)) +
            BackupRelays.urls(ctx).map { RelayStatus(it, BackupRelays.enabled(ctx)) }
    }
    // Copies the sealed link and shows a toast each time clipUrl takes a new value; clearing it to
    // null copies nothing.
    LaunchedEffect(clipUrl.value) {
        clipUrl.value?.let { clip.setText(AnnotatedString(it.url)); toast(ctx, ctx.getString(R.string.chatx_copied)) }
    }

    // The bundles argument is ignored. An empty reply id means "no reply" and becomes null, and
    // after sending, the draft and the reply target are cleared.
    val send: (String, List<ReceiptBundle>, String) -> Unit = { text, _, replyId ->
        client.sendDM(peer, text, replyId.ifEmpty { null })
        draft.value = ""
        replyTo.value = null
    }
    // The newest of our messages that failed to deliver; its text drives the retry row and the
    // retry action.
    val failed = thread.lastOrNull { it.mine && it.delivery == Delivery.FAILED }
    // A zero amount is passed on as null, so a request for 0 opens the pay screen with no preset
    // amount, while 5000 stays 5000.
    val onPay: (String, Long, String) -> Unit = { address, sats, key -> openPay(address, sats.takeIf { it > 0 }, key) }
    // Each message becomes one row keyed by its id; the draw lambda passes the message index and
    // the peer's read mark, 0 when there is none.
    val rows = thread.mapIndexed { i, m ->
        RowEntry(m.id, m) { lazyItem ->
            DmMessageItem(lazyItem, i, thread, s.readUpTo[peer] ?: 0L, thread, scope, pin, highlighted, client, peer, chatState,
                replyTo, peerName, editing, draft, myAddress, onPay, peerPaynym, peerIsContact, onBack, seen, ctx,
                walletsState, detailMine, detail, translations, trDownload, actionsFor)
        }
    }
    // 92% of the screen width in dp, truncated: a 411 dp screen gives 378 dp.
    val maxBubble = (LocalConfiguration.current.screenWidthDp * 0.92f).toLong()

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OneLine("‹", ChatStyle.mono(20f, FontWeight.ExtraBold), PyTheme.primary, Modifier.clickableNoRipple(stringResource(R.string.chatx_close), onBack).padding(end = 10.dp))
            // Tapping the avatar or the name opens the contact sheet.
            Row(Modifier.weight(1f).clickableNoRipple { showContact.value = true }, verticalAlignment = Alignment.CenterVertically) {
                ChatRobot(peerPaynym ?: peer, 26.dp)
                Spacer(Modifier.width(8.dp))
                OneLine(peerName, ChatStyle.mono(12f, FontWeight.ExtraBold), PyTheme.fg)
                EnvelopePill(client.sealedDMs(peer))
            }
            // The shield opens the same encryption sheet as the notice at the top of the list.
            Box(Modifier.clickableNoRipple(stringResource(R.string.dmenc_row)) { showEncryption.value = true }) { ShieldMark() }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val pending by PendingMedia.items.collectAsState()
            // Only uploads scoped to this peer's DM are shown under its messages.
            val mine = pending.filter { it.scope == PendingMedia.dm(peer) }
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp).testTag("thread"), state = pin.listState) {
                item { E2ENotice { showEncryption.value = true } }
                // The content object is built and invoked at once with this LazyListScope. An
                // empty failed text hides the retry row, and the retry action is handed the failed
                // text with its reply id, or an empty one.
                DMMessageListContent(rows, bundles, receiptDetailId, maxBubble, scope, pin, client, peer, blossomUrl, manageBlossom, peerName,
                    blossomOpBusy, blossomOpError, blossomAuth, failed?.text ?: "", send, draft.value, ended,
                    RetryFailedDraftAction(failed?.text, bundles, ctx, send, failed?.replyTo ?: "", scope, draft.value),
                    replyContexts(thread, peerName, ctx.getString(R.string.dmr_you)), ctx, relayStates, clipUrl, editingId, draft,
                    replyTo, emojiPickerForId)(this)
                // Pending uploads follow the rows and are keyed by their own ids, with the index
                // as a fallback when no key is produced.
                items(mine.size, key = { i -> IndexedItemKey({ _, it -> (it as PendingMedia.Item).id }, mine)(i) ?: i },
                    contentType = IndexedItemContentType(mine)) { i -> PendingMediaItemContent(this, i, mine) }
            }
            NewMessagesPill(pin)
        }
        // A tap on the hint dismisses it.
        hint.value?.let { OneLine(it, ChatStyle.mono(8f), PyTheme.danger, Modifier.padding(horizontal = 12.dp).clickableNoRipple { hint.value = null }) }
        replyTo.value?.let { r ->
            ComposerBar(stringResource(R.string.chatx_reply_to, if (r.mine) stringResource(R.string.dmr_you) else peerName), DmReply.firstLine(r.text)) { replyTo.value = null }
        }
        // The composer is shown only while the peer is not blocked; otherwise a single link
        // unblocks the peer.
        if (!ended) Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ComposerPlus(uploading.value, stringResource(R.string.chatx_attach)) { showAttach.value = true }
            ChatComposerField(draft.value, { draft.value = it }, stringResource(R.string.dm_encrypted_message_placeholder),
                Modifier.weight(1f).testTag("dm-composer"), onStk = { showStickers.value = true })
            // With a blank draft, the send button becomes the voice button. The reply id is read
            // before replyTo is cleared, so the voice note still goes out as a reply although the
            // bar is cleared at once.
            if (draft.value.isBlank()) VoiceButton(onVoice = { take ->
                val reply = replyTo.value?.id
                PendingMedia.sendDmVoice(peer, take) { client.sendDM(peer, it, reply) }
                replyTo.value = null
            }) else ComposerSend(stringResource(R.string.dm_send), true,
                DMSendAction(draft.value, bundles, ctx, send, replyTo.value?.id ?: "", scope, draft.value))
        } else OneLine(stringResource(R.string.dm_unblock_user), ChatStyle.mono(10f, FontWeight.ExtraBold), PyTheme.primary,
            Modifier.padding(16.dp).clickableNoRipple { client.blockUser(peer, false) })
    }

    // A null uri means the picker was dismissed, so nothing is uploaded. uploading is set before
    // the upload coroutine starts, and the reply id is taken at launch time.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            uploading.value = true
            scope.launch { DMPhotoPickUpload(ctx, peer, uri, hint, uploading, replyTo, client, replyTo.value?.id)(this) }
        }
    }
    // The three ids chosen here are the only ones the sheet can return.
    if (showAttach.value) ChatAttachSheet(
        listOf(
            ChatAttachItem("photo", Icons.Outlined.Image, PyTheme.primary, stringResource(R.string.chatx_attach_photo), stringResource(R.string.chatx_attach_photo_detail)),
            ChatAttachItem("request", Icons.Outlined.CurrencyBitcoin, PyTheme.primary, stringResource(R.string.dm_request_a_payment), stringResource(R.string.dm_request)),
            ChatAttachItem("paynym", Icons.Outlined.QrCode2, PyTheme.primaryDim, stringResource(R.string.chatx_attach_paynym), stringResource(R.string.chatx_attach_paynym_detail)),
        ),
        onDismiss = { showAttach.value = false },
    ) { id ->
        showAttach.value = false
        // Any id other than "photo" or "request" opens our own paynym dialog.
        when (id) {
            "photo" -> pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            "request" -> showRequest.value = true
            else -> showYourPaynym.value = true
        }
    }
    if (showYourPaynym.value) YourPaynymDialog { showYourPaynym.value = false }
    // A sticker is sent as its code in an ordinary DM, as a reply when one is set, and the reply
    // target is then cleared.
    if (showStickers.value) StickerPickerSheet(StickerSeed.mine(ctx), onClose = { showStickers.value = false }) { code ->
        client.sendDM(peer, code, replyTo.value?.id)
        replyTo.value = null
    }
    // Choosing the wallet closes the sheet before onBack2 runs.
    if (showRequest.value) PayRequestSheet(myAddress, onWallet = { showRequest.value = false; onBack2() }, onClose = { showRequest.value = false }) { sats ->
        showRequest.value = false
        // PayRequestSheet draws its send action only when the address it received, this same
        // myAddress, is non-null; a sats value of 0 comes from an empty amount field.
        client.sendDM(peer, ChainTags.requestWrite(ChainTags.OWN, myAddress!!, sats))
    }
    // A message that carries an invoice gets the bubble actions sheet; any other message goes
    // through the row menu below.
    actionsFor.value?.let { m ->
        if (invoiceIn(m.id, m.text) != null) ShaSheet(peerName, onClose = { actionsFor.value = null; bolt12.value = null }) {
            BubbleActionsMenuContent(m.text, client, ended, {
                actionsFor.value = null
                // The current draft is sent with this message's id as the reply id.
                handleSend(draft.value, bundles, ctx, send, m.id, scope, draft.value)
            }, m.id, clip, ctx, scope, { actionsFor.value = null; draft.value = m.text }, loadingBolt12, bolt12)(this)
        } else {
            // The row's menu, opened once per long press.
            LaunchedEffect(m.id) {
                // DMRowContextMenu only fills DmRowMenu.open. Clearing actionsFor next removes
                // this effect, so a later long press on the same message runs it again.
                DMRowContextMenu(m, replyTo, scope, ctx, client, peer, clipUrl, emojiPickerForId, confirmDeleteForId)()
                actionsFor.value = null
            }
        }
    }
    // DmRowMenu is a single global state, so only one row menu can be open at a time.
    DmRowMenu.open?.let { menu ->
        ShaSheet(peerName, onClose = { DmRowMenu.open = null }) {
            // The menu is cleared before the action runs, so an action that opens another sheet or
            // dialog is not drawn beneath this one.
            fun act(f: () -> Unit) { DmRowMenu.open = null; f() }
            // Reply is offered only when canReply allows it for this message.
            if (canReply(client, peer, chatState, menu.m)) SheetAction(stringResource(R.string.chat_reply), PyTheme.fg) { act(menu.onReply) }
            // Copy places the plain text on the clipboard. Sealed copy runs onCopy instead, which
            // produces a link that is then copied by the clipUrl effect.
            SheetAction(stringResource(R.string.chatx_copy), PyTheme.fg) {
                act { clip.setText(AnnotatedString(menu.m.text)); toast(ctx, ctx.getString(R.string.chatx_copied)) }
            }
            SheetAction(stringResource(R.string.chatx_copy_sealed), PyTheme.fg) { act(menu.onCopy) }
            // The react entry runs onMore, which opens the reaction picker under this row.
            SheetAction(stringResource(R.string.chat_react), PyTheme.fg) { act(menu.onMore) }
            // Translate appears only when DmTranslations.offer accepts the text; a null language
            // tag leaves the source language open.
            if (DmTranslations.offer(menu.m.text)) SheetAction(stringResource(R.string.chat_translate), PyTheme.fg) {
                act { translate(scope, ctx, client, peer, translations, askModels, askSource, menu.m, null) }
            }
            // Send again is offered only for our own messages that failed to deliver.
            if (menu.m.mine && menu.m.delivery == Delivery.FAILED) SheetAction(stringResource(R.string.chatx_send_again), PyTheme.primary) {
                act(RetryAction(client, menu.m))
            }
        }
    }
    // The prompt is cleared before the model download starts, so the dialog closes while the
    // download runs.
    askModels.value?.let { (m, need) ->
        ModelDownloadAsk(need.bytes, onDownload = {
            askModels.value = null
            scope.launch { downloadModelsAndTranslate(m, ctx, need, client, peer, trDownload, scope, translations, askModels, askSource) }
        }, onClose = { askModels.value = null })
    }
    // Picking a language clears the question and translates again with that tag.
    askSource.value?.let { (m, options) ->
        TranslateFromSheet(options, onPick = { tag -> askSource.value = null; translate(scope, ctx, client, peer, translations, askModels, askSource, m, tag) },
            onClose = { askSource.value = null })
    }
    detail.value?.let { rx -> ReceiptSheet(rx, detailMine.value, clip, ctx) { detail.value = null } }
    // The effect runs only when both a bundle and a message with that id exist, and it clears the
    // id afterwards; when either is missing, nothing runs and the id stays set.
    receiptDetailId.value?.let { id ->
        bundles.firstOrNull { it.receipt.receiptId == id }?.let { b ->
            val m = thread.firstOrNull { it.id == id }
            if (m != null) LaunchedEffect(id) { ShowReceiptDetail(m, b.receipt.paid, detailMine, detail)(); receiptDetailId.value = null }
        }
    }
    // Without a paynym, openPaynym is null.
    if (showContact.value) DmContactSheet(client, peer, openEncryption = { showEncryption.value = true },
        openPaynym = peerPaynym?.let { { showPaynym.value = true } }, openBlock = { confirmBlock.value = true }, onClose = { showContact.value = false })
    if (showEncryption.value) DMEncryptionSheet(client, peer) { showEncryption.value = false }
    // The paynym dialog needs both the flag and a known paynym.
    if (showPaynym.value && peerPaynym != null) PeerPaynymDialog(peerName, peerPaynym) { showPaynym.value = false }
    if (confirmBlock.value) ShaSheet(stringResource(R.string.chatx_block), PyTheme.danger, { confirmBlock.value = false }) {
        Text(stringResource(R.string.chatx_block_confirm, peerName), color = PyTheme.fg, style = ChatStyle.mono(10f))
        // Here BlockAction is given onBack, unlike the inbox, which passes an empty callback.
        SheetAction(stringResource(R.string.chatx_block), PyTheme.danger) { confirmBlock.value = false; BlockAction(client, peer, onBack)(true) }
    }
    // The chosen address is saved with apply, which writes the preferences in the background.
    if (manageBlossom.value) BlossomSheet(blossomUrl, blossomAuth, blossomOpBusy, blossomOpError, client, scope, { manageBlossom.value = false }) { url ->
        blossomPrefs.edit().putString("blossom.url", url).apply()
    }
}

/** Asking for a payment: an amount (empty: any), sent as a request to our first wallet's address. */
@Composable
private fun PayRequestSheet(myAddress: String?, onWallet: () -> Unit, onClose: () -> Unit, onSend: (Long) -> Unit) {
    val amount = remember { mutableStateOf("") }
    ShaSheet(stringResource(R.string.dm_request_a_payment), onClose = onClose) {
        // Without a receive address, the sheet shows only the wallet link and stops before the
        // amount field.
        if (myAddress == null) {
            Text(stringResource(R.string.dm_no_receive_address), color = PyTheme.fg, style = ChatStyle.mono(10f))
            SheetAction(stringResource(R.string.chatx_open_wallet), PyTheme.primary, onWallet)
            return@ShaSheet
        }
        // Only digits are kept, at most 15 of them, so toLongOrNull cannot overflow a Long:
        // 999,999,999,999,999 is well below its limit.
        ChatComposerField(amount.value, { v -> amount.value = v.filter { it.isDigit() }.take(15) }, stringResource(R.string.dm_amount_placeholder),
            Modifier.fillMaxWidth().testTag("request-amount"))
        Text(stringResource(R.string.dm_to_address) + " " + myAddress, color = PyTheme.faint, style = ChatStyle.mono(8f))
        // An empty field sends 0, which the request treats as "any amount".
        SheetAction(stringResource(R.string.dm_send_request), PyTheme.primary) { onSend(amount.value.toLongOrNull() ?: 0L) }
    }
}

/** A receipt's detail: amount claimed, the transaction id (tap copies). */
@Composable
private fun ReceiptSheet(rx: PaymentReceipt, mine: Boolean, clip: ClipboardManager, ctx: Context, onClose: () -> Unit) {
    ShaSheet(stringResource(R.string.dm_payment_title), onClose = onClose) {
        // The amount is appended only when the receipt has one.
        Text(stringResource(if (mine) R.string.dm_you_sent else R.string.dm_payment_received) + (rx.amountSats?.let { " " + ChainTags.coins(it) } ?: ""),
            color = PyTheme.hero, style = ChatStyle.mono(13f, FontWeight.ExtraBold))
        OneLine(stringResource(R.string.dm_txid_label), ChatStyle.mono(8f), PyTheme.faint)
        // Tapping the txid copies it and shows a toast.
        Text(rx.txid, Modifier.clickableNoRipple { clip.setText(AnnotatedString(rx.txid)); toast(ctx, ctx.getString(R.string.chatx_copied)) },
            color = PyTheme.primaryDim, style = ChatStyle.mono(9f))
    }
}

/** The Blossom media server: its address, an optional authorisation, and a file to upload with them. */
@Composable
private fun BlossomSheet(
    url: MutableState<String?>,
    auth: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    client: NostrClient,
    scope: CoroutineScope,
    onClose: () -> Unit,
    onUrl: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val address = remember { mutableStateOf(url.value ?: "https://") }
    // Once a file is picked, the trimmed address is stored both in the state and through onUrl
    // before the upload begins; a cancelled pick changes nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            url.value = address.value.trim(); onUrl(address.value.trim())
            BlossomPickUpload(scope, busy, error, ctx, address.value.trim(), auth, client)(uri)
        }
    }
    ShaSheet(stringResource(R.string.chatx_blossom), onClose = onClose) {
        ChatComposerField(address.value, { address.value = it }, "https://", Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        ChatComposerField(auth.value, { auth.value = it }, stringResource(R.string.chatx_blossom_auth), Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = PyTheme.danger, style = ChatStyle.mono(8f)) }
        // While busy, the label shows "…" and taps are ignored, so a second upload cannot start.
        SheetAction(if (busy.value) "…" else stringResource(R.string.chatx_blossom_upload), PyTheme.primary) { if (!busy.value) pick.launch("*/*") }
    }
}

/**
 * The list of a DM thread: each row as the thread draws it (at most [maxBubble] dp wide), with
 * the reaction picker under the row it was opened for, the receipt detail link, and what the
 * reply bar and the editor point at; after the rows, a failed message to send again, a sealed
 * link ready to share, the Blossom server and the relays the thread travels through.
 */
internal fun LazyListScope.dmMessageList(
    rowEntries: List<RowEntry>?,
    bundleOf: (String) -> ReceiptBundle?,
    onReceiptClick: (String) -> Unit,
    maxBubble: Long,
    rowScope: CoroutineScope,
    pinnedChat: PinnedChat,
    client: NostrClient,
    peer: String,
    blossomUrl: String?,
    onManageBlossom: () -> Unit,
    peerName: String,
    blossomBusy: Boolean,
    blossomError: String?,
    blossomAuth: String,
    full: String,
    send: (String, List<ReceiptBundle>, String) -> Unit,
    input: String,
    ended: Boolean,
    sendWithNote: () -> Unit,
    onExpandEasy: () -> Unit,
    replyContexts: Map<String, ReplyContext?>,
    context: Context,
    relayStates: List<RelayStatus>,
    clipboard: MutableState<ChatClip2Url?>,
    editingId: MutableState<String?>,
    editDraft: MutableState<String>,
    attachReplyTarget: MutableState<DMMessage?>,
    emojiPickerForId: MutableState<String?>,
) {
    // A null list of rows draws no message rows.
    val rows = rowEntries.orEmpty()
    // Rows are keyed by message id; content type 1 marks our own messages and 0 the peer's, so
    // bubbles are reused only within the same side.
    items(rows.size, key = ItemKeyAt<RowEntry>({ it.key }, rows), contentType = ItemContentTypeAt<RowEntry>({ if (it.message.mine) 1 else 0 }, rows)) { i ->
        val row = rows[i]
        Column(Modifier.widthIn(max = maxBubble.toInt().dp)) {
            if (editingId.value == row.key) OneLine(stringResource(R.string.chat_editing), ChatStyle.mono(7f), PyTheme.primary)
            row.draw(this@items)
            if (attachReplyTarget.value?.id == row.key) OneLine("↩ " + stringResource(R.string.chat_replying_to, peerName), ChatStyle.mono(7f), PyTheme.primary)
            // The receipt link appears only for rows that have a bundle, and a tap hands the row's
            // id to onReceiptClick.
            bundleOf(row.key)?.let {
                OneLine(stringResource(R.string.dm_txid_tap_details), ChatStyle.mono(7f), PyTheme.primaryDim,
                    Modifier.clickableNoRipple { onReceiptClick(row.key) })
            }
            // The reaction picker opens under the single row whose id is in emojiPickerForId.
            if (emojiPickerForId.value == row.key) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RuneReactions.runes.forEach { rune ->
                    Box(Modifier.border(1.dp, PyTheme.line2, PyBox).clickableNoRipple(rune.glyph) {
                        // Sending a reaction also closes the picker.
                        client.react(peer, row.key, rune.glyph); emojiPickerForId.value = null
                    }.padding(6.dp)) { RuneMark(rune, PyTheme.primary, 16.dp) }
                }
            }
        }
    }
    // The retry row needs a failed text and a peer that is not blocked.
    if (full.isNotEmpty() && !ended) item {
        Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OneLine(stringResource(R.string.chatx_not_delivered), ChatStyle.mono(8f), PyTheme.danger)
            OneLine(stringResource(R.string.chatx_send_again), ChatStyle.mono(8f, FontWeight.ExtraBold), PyTheme.primary,
                Modifier.clickableNoRipple(sendWithNote))
        }
    }
    // The sealed link row stays until tapped; the tap clears clipboard, which also removes the
    // row.
    clipboard.value?.let { c ->
        item {
            Text(c.url, Modifier.padding(vertical = 4.dp).clickableNoRipple { clipboard.value = null }, color = PyTheme.faint,
                style = ChatStyle.mono(7f), maxLines = 1)
        }
    }
    // The footer item is always present, even when there are no rows.
    item {
        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // "—" stands in when no Blossom server is set, and " …" is appended while an upload
            // runs.
            OneLine(stringResource(R.string.chatx_blossom) + ": " + (blossomUrl ?: "—") + if (blossomBusy) " …" else "",
                ChatStyle.mono(7f), PyTheme.faint, Modifier.weight(1f).clickableNoRipple(onManageBlossom))
            // The pencil appears only when a server is set but no auth is entered; onExpandEasy
            // opens management with auth seeded from the URL.
            if (blossomUrl != null && blossomAuth.isEmpty()) OneLine("✎", ChatStyle.mono(9f), PyTheme.primaryDim, Modifier.clickableNoRipple(onExpandEasy))
        }
        blossomError?.let { OneLine(it, ChatStyle.mono(7f), PyTheme.danger) }
        OneLine(relayStates.joinToString("  ") { (if (it.up) "● " else "○ ") + it.url.removePrefix("wss://") },
            ChatStyle.mono(7f), PyTheme.faint)
    }
}

/** The open menu of a DM row; the thread draws it. One row's menu at a time. */
internal object DmRowMenu {
    /** A row's menu: the message and what each item does. */
    class Items(val m: DMMessage, val onReply: () -> Unit, val onCopy: () -> Unit, val onReact: () -> Unit, val onMore: () -> Unit, val onDelete: () -> Unit)

    /**
     * Snapshot state in a singleton: writing it recomposes every reader, which is how a row's long
     * press reaches DmThread's sheet.
     */
    var open by mutableStateOf<Items?>(null)
}

/** Opens the menu of DM row [m]. */
internal fun dmRowContextMenuItems(m: DMMessage, onReply: () -> Unit, onCopy: () -> Unit, onReact: () -> Unit, onMore: () -> Unit, onDelete: () -> Unit) {
    // A new call replaces any menu that is already open.
    DmRowMenu.open = DmRowMenu.Items(m, onReply, onCopy, onReact, onMore, onDelete)
}

// ── Voice ───────────────────────────────────────────────────────────────────────

/** Hold to record a voice note, slide left to cancel, release to send; asks for the microphone first. */
@Composable
internal fun VoiceButton(onVoice: (VoiceRecorder.Take) -> Unit) {
    val ctx = LocalContext.current
    // The permission is checked once, when the button enters composition; after that only the
    // request callback updates it.
    val granted = remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) }
    // A denial shows a toast and leaves granted false.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted.value = ok
        if (!ok) toast(ctx, ctx.getString(R.string.voice_mic_denied))
    }
    val recorder = remember { VoiceRecorder(ctx) }
    val hold = remember { VoiceHold() }
    // The recorder and the hold state are handed to the disposer when the button leaves
    // composition.
    DisposableEffect(recorder) { RecorderDisposer(recorder, hold) }
    // The slide-to-cancel distance is 80 dp converted to pixels for the current density.
    val cancelPx = with(androidx.compose.ui.platform.LocalDensity.current) { 80.dp.toPx() }
    val label = stringResource(R.string.voice_hold_a11y)
    Box(
        Modifier.size(42.dp, 40.dp).border(1.dp, if (hold.recording) PyTheme.danger else PyTheme.line2, PyBox)
            .pointerInput(granted.value) {
                awaitPointerEventScope {
                    // Each call handles one press; the loop waits for the next one until
                    // pointerInput cancels it.
                    while (true) holdToRecord(false, {}, askMic, recorder, hold, cancelPx,
                        { toast(ctx, ctx.getString(R.string.voice_hold_hint)) }, onVoice, granted)
                }
            }.testTag(label),
        contentAlignment = Alignment.Center,
    ) {
        // While recording, the mark shows ✕ once the slide has passed the cancel distance, and ●
        // before that.
        OneLine(if (hold.recording) (if (hold.cancelling) "✕" else "●") else "🎙", ChatStyle.mono(13f), if (hold.recording) PyTheme.danger else PyTheme.primary)
    }
    if (hold.recording) OneLine(stringResource(if (hold.cancelling) R.string.voice_release_cancel else R.string.voice_slide_cancel), ChatStyle.mono(7f), PyTheme.faint)
}

// ── Profile ─────────────────────────────────────────────────────────────────────

/**
 * A profile: robot, name, handle, npub (tap copies) and its QR, about, how it takes payments,
 * since when we know it; our own lets us set the display name, another's offers a private message.
 */
@Composable
internal fun profileSheet(
    isSelf: Boolean,
    profile: ChainTags.ProfileState?,
    pubkey: String,
    clipboard: ClipboardManager,
    npub: String,
    context: Context,
    displayName: String,
    about: String,
    onDismiss: () -> Unit,
    client: NostrClient,
    since: Long,
    onDm: () -> Unit,
    following: State<Boolean>,
    showQr: MutableState<Boolean>,
) {
    ShaSheet(stringResource(if (isSelf) R.string.chatx_your_profile else R.string.chatx_profile), onClose = onDismiss) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The avatar seed is the paynym when known, otherwise the key.
            ChatRobot(client.paynymFor(pubkey) ?: pubkey, 64.dp)
            Text(displayName, color = PyTheme.hero, style = ChatStyle.mono(16f, FontWeight.ExtraBold))
            client.handleFor(pubkey)?.let { OneLine("@$it", ChatStyle.mono(9f), PyTheme.primaryDim) }
            // Tapping the npub copies it and shows a toast.
            Text(npub, Modifier.clickableNoRipple { clipboard.setText(AnnotatedString(npub)); toast(context, context.getString(R.string.chatx_copied)) },
                color = PyTheme.primaryDim, style = ChatStyle.mono(8f))
            // Each tap toggles the QR code below.
            OneLine(stringResource(R.string.chatx_show_qr), ChatStyle.mono(8f, FontWeight.ExtraBold), PyTheme.primary,
                Modifier.clickableNoRipple { showQr.value = !showQr.value })
            if (showQr.value) QrCode(npub, 180.dp)
            if (about.isNotEmpty()) Text(about, color = PyTheme.fg, style = ChatStyle.mono(9f))
            // OURS and OTHER each get a line; any other value, including null, shows nothing.
            when (profile) {
                ChainTags.ProfileState.OURS -> OneLine(stringResource(R.string.chatx_takes_bitcoin), ChatStyle.mono(8f), PyTheme.ok)
                ChainTags.ProfileState.OTHER -> OneLine(stringResource(R.string.chatx_takes_other), ChatStyle.mono(8f), PyTheme.warn)
                else -> {}
            }
            // The "since" line shows only for a positive timestamp.
            if (since > 0) OneLine(stringResource(R.string.chatx_since, dayText(since, context)), ChatStyle.mono(7f), PyTheme.faint)
            // The contact label is shown only on others' profiles that we follow.
            if (following.value && !isSelf) OneLine(stringResource(R.string.chatx_contact), ChatStyle.mono(7f), PyTheme.ok)
        }
        if (isSelf) {
            // The name field is seeded once from displayName, and edits are cut to 32 characters.
            val name = remember { mutableStateOf(displayName) }
            ChatComposerField(name.value, { name.value = it.take(32) }, stringResource(R.string.dm_your_name), Modifier.fillMaxWidth())
            SheetAction(stringResource(R.string.dm_save_name), PyTheme.primary) {
                // The trimmed name is stored first, the profile is republished with it, and only
                // then does the sheet close.
                Nostr.setDisplayName(context, name.value.trim())
                client.republishProfile()
                onDismiss()
            }
        } else SheetAction(stringResource(R.string.dm_message_privately), PyTheme.primary) { onDismiss(); onDm() }
    }
}
