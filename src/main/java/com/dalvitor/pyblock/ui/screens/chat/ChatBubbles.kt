/*
 * Composables that draw chat rows: a swipe-to-reply wrapper, divider and system lines, reply
 * quotes, and the bubbles for DMs, voice notes, payments, pending uploads and room messages.
 * MessageBody picks a renderer in a fixed order: sticker, shared picture, sealed picture, an
 * unrendered "pyblock:" line, and otherwise marked-up text with an image card and a link preview.
 * BubbleFrame gives every bubble the same alignment, tint and border based on mine and
 * highlighted. The room Bubble owns its action sheet and delete confirmation, keyed on the event
 * id, and each sheet action closes the sheet before running its callback.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.chat.MediaAutoShow
import com.dalvitor.pyblock.data.chat.ReceiptCheck
import com.dalvitor.pyblock.data.chat.VoiceNote
import com.dalvitor.pyblock.data.nostr.DMCrypto
import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.DeliveryMark
import com.dalvitor.pyblock.data.nostr.DmReply
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.data.nostr.Reaction
import com.dalvitor.pyblock.data.nostr.ReleaseAnnouncement
import com.dalvitor.pyblock.data.nostr.SendStatus
import com.dalvitor.pyblock.data.util.PaymentReceipt
import com.dalvitor.pyblock.data.util.PaymentRequest
import com.dalvitor.pyblock.data.wallet.BdkNode
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.stickers.StickerMessage
import com.dalvitor.pyblock.ui.stickers.stickerOf
import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// ── Swipes ──────────────────────────────────────────────────────────────────────

/** Drag right past this many dp to reply. */
private const val SWIPE_REPLY_DP = 64

/** A row that replies when dragged to the right, then springs back. */
@Composable
fun SwipeToReply(onReply: () -> Unit, content: @Composable () -> Unit) = DmSwipeToReply(true, onReply, content)

/** [SwipeToReply] for a DM row; a row that can't be answered ([canSwipe] false) doesn't move. */
@Composable
fun DmSwipeToReply(canSwipe: Boolean, onReply: () -> Unit, content: @Composable () -> Unit) {
    // dx is the row's current offset in pixels, and limit is 64dp converted to pixels for the
    // current density.
    val scope = rememberCoroutineScope()
    val dx = remember { Animatable(0f) }
    val limit = with(androidx.compose.ui.platform.LocalDensity.current) { SWIPE_REPLY_DP.dp.toPx() }
    // Keyed on onReply, so the gesture detector restarts whenever a new reply lambda arrives. When
    // canSwipe is false, no pointer handling is attached at all.
    val drag = if (!canSwipe) Modifier else Modifier.pointerInput(onReply) {
        // Each drag step clamps the offset to 0 through 1.3 times the limit, so at 64dp the row
        // stops near 83dp. On release, onReply runs only if the offset reached the limit, and in
        // every case the row springs back to 0.
        detectHorizontalDragGestures(
            onDragEnd = {
                if (dx.value >= limit) onReply()
                scope.launch { dx.animateTo(0f) }
            },
            onDragCancel = { scope.launch { dx.animateTo(0f) } },
        ) { change, amount ->
            val next = (dx.value + amount).coerceIn(0f, limit * 1.3f)
            // The event is consumed only when the offset actually moves. A leftward drag at 0, or
            // any drag at the cap, is left for parents such as the scrolling list.
            if (next != dx.value) change.consume()
            scope.launch { dx.snapTo(next) }
        }
    }
    Box(drag.fillMaxWidth()) {
        // The reply arrow's opacity follows progress toward the limit: 32dp of a 64dp limit gives
        // 0.5, and anything at or past the limit stays at 1.
        if (dx.value > 0f) OneLine("↩", ChatStyle.mono(14f), PyTheme.primary.copy(alpha = (dx.value / limit).coerceIn(0f, 1f)),
            Modifier.align(Alignment.CenterStart).padding(start = 6.dp))
        // The content itself moves by the rounded pixel offset, and the arrow shows in the space
        // it uncovers.
        Box(Modifier.offset { IntOffset(dx.value.roundToInt(), 0) }) { content() }
    }
}

// ── Small lines ─────────────────────────────────────────────────────────────────

/** The "NEW MESSAGES" divider where unread starts. */
@Composable
fun NewMessagesLine() {
    // Both 1dp rules have weight 1, so they share the leftover width equally around the label.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).height(1.dp).background(PyTheme.primary.copy(alpha = 0.6f)))
        OneLine(stringResource(R.string.chatx_new_messages), ChatStyle.mono(7f, FontWeight.ExtraBold), PyTheme.primary,
            Modifier.padding(horizontal = 8.dp), letterSpacing = 2.sp)
        Box(Modifier.weight(1f).height(1.dp).background(PyTheme.primary.copy(alpha = 0.6f)))
    }
}

/** A disappearing-messages timer line, centred. */
@Composable
fun EphemeralLine(ttl: Long) {
    // Only 0, 3600 and 86400 seconds have their own labels. Every other value, 7200 for example,
    // shows the one-week label.
    val label = when (ttl) {
        0L -> stringResource(R.string.eph_line_off)
        3600L -> stringResource(R.string.eph_line_on, stringResource(R.string.eph_1h))
        86_400L -> stringResource(R.string.eph_line_on, stringResource(R.string.eph_1d))
        else -> stringResource(R.string.eph_line_on, stringResource(R.string.eph_1w))
    }
    Text("⏱ $label", Modifier.fillMaxWidth().padding(vertical = 6.dp), color = PyTheme.faint,
        style = ChatStyle.mono(8f), textAlign = TextAlign.Center)
}

/** A forward-secrecy system line (a message that could not be opened, a new session), centred. */
@Composable
fun FsSystemLine(text: String, peerName: String?) {
    // A null peer name is formatted as an empty string, and the extra text follows on its own
    // line.
    Text(stringResource(R.string.dmfs_reset_line, peerName ?: "") + "\n" + text, Modifier.fillMaxWidth().padding(vertical = 6.dp),
        color = PyTheme.warn, style = ChatStyle.mono(8f), textAlign = TextAlign.Center)
}

/** One action row of a sheet. */
@Composable
fun SheetAction(label: String, color: Color, onClick: () -> Unit) {
    // The padding follows the click modifier, so the whole 44dp-or-taller row responds. The haptic
    // plays before onClick.
    OneLine(label, ChatStyle.mono(11f, FontWeight.ExtraBold), color,
        Modifier.fillMaxWidth().heightIn(min = 44.dp).clickableNoRipple(label) { Haptics.tap(); onClick() }
            .padding(vertical = 13.dp))
}

/** How a voice note travels: recorded here, sealed, stored on the media host, opened by the peer. */
@Composable
fun RadioPath(compact: Boolean) {
    // The four steps are shown in this order. Compact mode joins them with arrows on one line,
    // while full mode numbers them from 1 to 4. Both modes then show encryptionDetails.
    val steps = listOf(R.string.dmenc_path_mic, R.string.dmenc_path_sealed, R.string.dmenc_path_host, R.string.dmenc_path_peer)
    if (compact) {
        OneLine(steps.map { stringResource(it) }.joinToString(" → "), ChatStyle.mono(8f), PyTheme.primaryDim)
    } else steps.forEachIndexed { i, s ->
        Text("${i + 1}. " + stringResource(s), color = PyTheme.primaryDim, style = ChatStyle.mono(9f))
    }
    encryptionDetails()
}

// ── Quotes ──────────────────────────────────────────────────────────────────────

/** A DM's quote of the message it replies to; tapping it jumps there. A lost parent says so. */
@Composable
fun DmQuote(parent: DMMessage?, parentAuthor: String?, jumpToParent: () -> Unit) {
    // k is null when the parent is missing or DmReply.kind gives null, and either case shows the
    // unavailable line.
    val line = when (val k = parent?.let { DmReply.kind(it.text) }) {
        null -> stringResource(R.string.dmr_unavailable)
        is DmReply.Kind.Text -> k.line
        DmReply.Kind.Photo -> stringResource(R.string.dmr_photo)
        DmReply.Kind.Payment -> stringResource(R.string.dmr_payment)
        DmReply.Kind.Sticker -> stringResource(R.string.f5push_sticker)
        DmReply.Kind.Voice -> stringResource(R.string.voice_note)
        DmReply.Kind.Other -> stringResource(R.string.dmr_message)
    }
    // Width is capped at 280dp. A tap jumps, with a haptic, only when the parent exists, so a lost
    // parent does nothing.
    Column(
        Modifier.widthIn(max = 280.dp).padding(bottom = 3.dp).border(1.dp, PyTheme.line2, PyBox)
            .clickableNoRipple { if (parent != null) { Haptics.tap(); jumpToParent() } }
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        parentAuthor?.let { OneLine(it, ChatStyle.mono(7f, FontWeight.ExtraBold), PyTheme.primaryDim) }
        Text(line, color = PyTheme.faint, style = ChatStyle.mono(9f), maxLines = 2)
    }
}

// ── Message content ─────────────────────────────────────────────────────────────

/**
 * What a message says, by kind: a sticker, a shared or sealed picture (behind the media gate), a
 * protocol line the app doesn't draw, or marked-up text with a link preview.
 */
@Composable
internal fun MessageBody(
    text: String,
    id: String,
    mine: Boolean,
    seed: String?,
    isContact: () -> Boolean,
    zoomImage: ((String) -> Unit)?,
    shown: String? = null,
    inRoom: Boolean = false,
) {
    // The media origin is worked out once here and shared by both picture branches' gates.
    val origin = mediaOriginOf(mine, isContact)
    val sticker = stickerOf(text)
    val share = ChatShareMsg.parse(text) as? ChatShareMsg.Image
    // Parsing for a sealed picture is remembered per text, so recompositions don't parse the same
    // text again.
    val sealed = remember(text) { DMCrypto.parse(text) }
    when {
        sticker != null -> StickerMessage(sticker, seed)
        share != null -> MediaGate(share.url, origin, inRoom, Modifier.widthIn(max = 240.dp)) {
            ChatPicture(share.url, crop = false, modifier = Modifier.widthIn(max = 240.dp),
                onClick = zoomImage?.let { z -> { z(share.url) } })
        }
        sealed != null -> MediaGate(sealed.sha, origin, inRoom, Modifier.widthIn(max = 240.dp)) {
            EncryptedChatPicture(sealed, crop = false, modifier = Modifier.widthIn(max = 240.dp))
        }
        // A "pyblock:" line that matched none of the earlier kinds shows a placeholder rather than
        // its raw text.
        text.startsWith("pyblock:") -> Text(stringResource(R.string.chatx_not_loaded), color = PyTheme.faint, style = ChatStyle.mono(9f))
        else -> {
            // shown, such as a translation, replaces only the visible text. The foreign-image and
            // link checks below still scan the original text.
            Text(ChatMarkdown.safeCached(shown ?: text, PyTheme.primary), color = PyTheme.fg, style = ChatStyle.mono(11f),
                modifier = Modifier.testTag("msg:$id"))
            ChatImageHost.foreignImageURL(text)?.let { ForeignImageCard(it) }
            // Only the first https link gets a preview.
            LINK.find(text)?.value?.let { LinkPreviewCard(it) }
        }
    }
}

/**
 * A match runs up to the next whitespace, so trailing punctuation such as a full stop or a closing
 * parenthesis becomes part of the link.
 */
private val LINK = Regex("""https://[^\s]+""")

/** A bubble's frame: mine on the right in the primary tint, theirs on the left. */
@Composable
private fun BubbleFrame(mine: Boolean, highlighted: Boolean, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // highlighted takes priority over mine for the fill, while the border colour depends only on
    // mine. The frame is capped at 300dp and pushed to the right edge for the user's own messages.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Column(
            modifier.widthIn(max = 300.dp)
                .background(if (highlighted) PyTheme.primary.copy(alpha = 0.14f) else if (mine) PyTheme.primary.copy(alpha = 0.07f) else PyTheme.surface, PyBox)
                .border(1.dp, if (mine) PyTheme.primary.copy(alpha = 0.35f) else PyTheme.line2, PyBox)
                .padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
            content = content,
        )
    }
}

/**
 * A DM's bubble: its quote (for a plain-text reply), its body (or translation), the stamp and
 * its delivery mark. A long press opens the message's actions; a tap on the stamp shows its info.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TextBubble(
    message: DMMessage,
    mark: DeliveryMark,
    seen: Boolean,
    seed: String,
    peerIsContact: Boolean,
    translated: String?,
    translationNote: String?,
    onLongPress: () -> Unit,
    replyContent: (@Composable () -> Unit)?,
    info: () -> String,
) {
    // Keyed on the message id, so the info line closes when this slot shows a different message.
    var showInfo by remember(message.id) { mutableStateOf(false) }
    // The click has no indication, and its onClick is empty, so only the long press acts on the
    // bubble body.
    BubbleFrame(message.mine, false, Modifier.combinedClickable(
        interactionSource = remember { MutableInteractionSource() }, indication = null,
        onLongClick = onLongPress, onClick = {},
    )) {
        replyContent?.invoke()
        // The seed is passed only for the peer's messages, and the translation goes in as the
        // shown text.
        MessageBody(message.text, message.id, message.mine, if (message.mine) null else seed, { peerIsContact }, null, translated)
        translationNote?.let { TranslationFooterLine(it) }
        // Tapping the stamp toggles the info line, and info() is called only while that line is
        // visible.
        Row(Modifier.padding(top = 3.dp).clickableNoRipple { showInfo = !showInfo }) {
            DmStamp(message.createdAt, message.mine, mark, seen, edited = message.editedAt != null)
        }
        if (showInfo) OneLine(info(), ChatStyle.mono(7f), PyTheme.faint)
    }
}

/** A voice note: play/stop, its waveform with the played part lit, and its length. */
@Composable
fun VoiceBubble(voice: VoiceNote.Note, mine: Boolean) {
    // All playback state is keyed on the note, so it resets when the bubble is given a different
    // voice note.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember(voice) { mutableStateOf(false) }
    val failed = remember(voice) { mutableStateOf(false) }
    val playing = remember(voice) { mutableStateOf(false) }
    // The disposable returned by VoiceStopper is disposed when the note changes or the bubble
    // leaves composition.
    DisposableEffect(voice) { VoiceStopper(voice) }
    var progress by remember(voice) { mutableStateOf(0f) }
    // The effect restarts whenever playing changes. While playing is true, it reads the player's
    // progress every 100ms. When playing turns false, the loop does not run and progress returns
    // to 0.
    androidx.compose.runtime.LaunchedEffect(playing.value) {
        while (playing.value) { progress = com.dalvitor.pyblock.data.chat.VoicePlayer.progress(); kotlinx.coroutines.delay(100) }
        progress = 0f
    }
    BubbleFrame(mine, false) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val label = stringResource(R.string.voice_note)
            // The glyph shows loading before playing, and playing before idle. A failure turns it
            // the danger colour whatever glyph is shown.
            OneLine(if (loading.value) "…" else if (playing.value) "■" else "▶", ChatStyle.mono(14f, FontWeight.ExtraBold),
                if (failed.value) PyTheme.danger else PyTheme.primary,
                Modifier.clickableNoRipple(label) {
                    // A tap while playing stops playback. Otherwise it starts playback only if
                    // nothing is loading, so taps during a load are ignored.
                    if (playing.value) { com.dalvitor.pyblock.data.chat.VoicePlayer.stop(); playing.value = false }
                    else if (!loading.value) scope.launch { playVoiceNote(voice, ctx, loading, failed, playing) }
                }.padding(end = 8.dp))
            // The colours are passed as their packed bits in a Long. drawWaveform turns them back
            // with toULong, which restores the same Color.
            val lit = PyTheme.primary.value.toLong()
            val dim = PyTheme.faint.value.toLong()
            Canvas(Modifier.width(120.dp).height(22.dp)) { WaveformDrawer(voice.bars, progress, lit, dim)(this) }
            Spacer(Modifier.width(8.dp))
            OneLine(VoiceNote.clock(voice.seconds), ChatStyle.mono(8f), PyTheme.faint)
        }
        if (failed.value) OneLine(stringResource(R.string.voice_cant_play), ChatStyle.mono(7f), PyTheme.danger)
    }
}

/** Draws [bars] (0..255 levels) as centred columns; those left of [progress] in [played]. */
internal fun drawWaveform(bars: ByteArray, progress: Float, played: Long, rest: Long, scope: DrawScope) = with(scope) {
    // With no bars, nothing is drawn, which also avoids dividing by zero bars.
    if (bars.isEmpty()) return@with
    // Each bar gets an equal slot. For example, 120px across 40 bars gives 3px slots with centres
    // at 1.5, 4.5 and so on.
    val step = size.width / bars.size
    val lit = Color(played.toULong())
    val dim = Color(rest.toULong())
    bars.forEachIndexed { i, b ->
        val h = ((b.toInt() and 0xff) / 255f * size.height).coerceAtLeast(2f)
        val x = i * step + step / 2
        // Bar i is lit while i is less than progress times the bar count, so 0.5 of 40 bars lights
        // bars 0 to 19. Strokes are 60% of the slot but never thinner than 1px.
        drawLine(if (i < progress * bars.size) lit else dim, Offset(x, (size.height - h) / 2), Offset(x, (size.height + h) / 2),
            strokeWidth = (step * 0.6f).coerceAtLeast(1f))
    }
}

/** A payment request: amount, address, and PAY when the screen allows it; [contextLabel] explains a screened one. */
@Composable
fun PayReqBubble(message: DMMessage, req: PaymentRequest, canPay: Boolean, contextLabel: String?, onPay: () -> Unit) {
    BubbleFrame(message.mine, false) {
        OneLine(stringResource(if (message.mine) R.string.dm_you_requested else R.string.dm_payment_request),
            ChatStyle.mono(7f, FontWeight.ExtraBold), PyTheme.primaryDim, letterSpacing = 1.sp)
        // An amount of zero or less shows the any-amount label instead of coins.
        Text(if (req.amountSats > 0) ChainTags.coins(req.amountSats) else stringResource(R.string.dm_any_amount),
            color = PyTheme.hero, style = ChatStyle.mono(15f, FontWeight.ExtraBold))
        req.label?.let { Text(it, color = PyTheme.fg, style = ChatStyle.mono(9f)) }
        Text(req.address, color = PyTheme.faint, style = ChatStyle.mono(8f))
        contextLabel?.let { Text(it, color = PyTheme.warn, style = ChatStyle.mono(8f)) }
        // The PAY button is composed only when canPay is true. A screened request can still show
        // its context label without it.
        if (canPay) {
            val pay = stringResource(R.string.dm_pay)
            OneLine(pay, ChatStyle.mono(11f, FontWeight.ExtraBold), PyTheme.bg,
                Modifier.padding(top = 6.dp).background(PyTheme.primary, PyBox).clickableNoRipple(pay) { Haptics.thock(); onPay() }
                    .padding(horizontal = 18.dp, vertical = 8.dp))
        }
        DmStamp(message.createdAt, message.mine, DeliveryMark.NONE)
    }
}

/** A payment receipt and what the wallet saw of it; tapping opens the detail. */
@Composable
fun PayReceiptBubble(message: DMMessage, rx: PaymentReceipt, card: ReceiptCheck.Card, conf: BdkNode.TxConf?, onClick: () -> Unit) {
    BubbleFrame(message.mine, false, Modifier.clickableNoRipple { Haptics.tap(); onClick() }) {
        OneLine(stringResource(R.string.dm_payment), ChatStyle.mono(7f, FontWeight.ExtraBold), PyTheme.primaryDim, letterSpacing = 1.sp)
        // The card decides the headline and its colour. A Sent card without an amount shows only
        // the "you sent" words.
        val (line, color) = when (card) {
            is ReceiptCheck.Card.Sent -> (card.amountSats?.let { stringResource(R.string.dm_you_sent) + " " + ChainTags.coins(it) }
                ?: stringResource(R.string.dm_you_sent)) to PyTheme.fg
            is ReceiptCheck.Card.Received -> (stringResource(R.string.dm_payment_received) + " " + ChainTags.coins(card.sats)) to PyTheme.ok
            ReceiptCheck.Card.Claimed -> stringResource(R.string.dm_payment_claimed) to PyTheme.warn
        }
        Text(line, color = color, style = ChatStyle.mono(12f, FontWeight.ExtraBold))
        // The payment counts as confirmed when either the chain lookup or a Received card reports
        // confirmation.
        val confirmed = conf?.confirmed == true || (card as? ReceiptCheck.Card.Received)?.confirmed == true
        Text(if (confirmed) stringResource(R.string.chatx_confirmed) else stringResource(R.string.dm_payment_not_seen),
            color = PyTheme.faint, style = ChatStyle.mono(8f))
        // Only the first 12 characters of the txid are shown.
        Text(rx.txid.take(12) + "…", color = PyTheme.faint, style = ChatStyle.mono(8f))
        DmStamp(message.createdAt, message.mine, DeliveryMark.NONE)
    }
}

/** An attachment still on its way: a moving bar while it uploads; retry or discard once it failed. */
@Composable
fun PendingMediaBubble(item: PendingMedia.Item) {
    // Pending items are always drawn as the user's own messages and are never highlighted.
    BubbleFrame(true, false) {
        OneLine(stringResource(if (item.kind is PendingMedia.Kind.Voice) R.string.voice_note else R.string.chatx_image),
            ChatStyle.mono(9f, FontWeight.ExtraBold), PyTheme.primaryDim)
        if (!item.failed) {
            // The moving bar shows until the item fails, and then the retry and cancel actions
            // replace it.
            BoxWithConstraints(Modifier.width(140.dp).height(2.dp).padding(top = 0.dp)) { pendingBar() }
        } else Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            OneLine(stringResource(R.string.chatx_send_again), ChatStyle.mono(9f, FontWeight.ExtraBold), PyTheme.primary,
                Modifier.clickableNoRipple { Haptics.tap(); PendingMedia.retry(item.id) })
            OneLine(stringResource(R.string.chatx_cancel), ChatStyle.mono(9f, FontWeight.ExtraBold), PyTheme.faint,
                Modifier.clickableNoRipple { PendingMedia.discard(item.id) })
        }
    }
}

// ── Room bubble ─────────────────────────────────────────────────────────────────

/**
 * A room message: the author's header (robot, name, handle, tier) on the first of a run, the
 * quote it replies to, its body, a release card it carries or completes, reactions and the stamp.
 * A long press opens its actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Bubble(
    event: NostrEvent,
    mine: Boolean,
    name: String,
    showHeader: Boolean,
    release: ReleaseAnnouncement?,
    paynymColor: Color,
    tier: String?,
    handle: String?,
    paynym: String,
    reactions: List<Reaction>,
    outgoing: SendStatus?,
    quoteId: String?,
    quoted: NostrEvent?,
    quoteName: String?,
    quoteAccent: Color,
    highlighted: Boolean,
    scrollToNip10: (String) -> Unit,
    react: (String) -> Unit,
    reply: () -> Unit,
    copy: () -> Unit,
    copyNevent: () -> Unit,
    openProfile: () -> Unit,
    openDm: () -> Unit,
    copyAction: () -> Unit,
    retract: () -> Unit,
    openMine: () -> Unit,
    zoomImage: (String) -> Unit,
    edited: Boolean,
    canEdit: Boolean,
    edit: () -> Unit,
    profileName: String?,
    retry: (String) -> Unit,
    isContact: Boolean,
) {
    // Both sheets are keyed on the event id, so they close if this slot starts showing another
    // event.
    var actions by remember(event.id) { mutableStateOf(false) }
    var confirmDelete by remember(event.id) { mutableStateOf(false) }
    val card = remember(event) { ReleaseAnnouncement.parse(event, releaseVerify) }
    // The top gap is 8dp when a header starts a run and 2dp for later messages in the same run.
    Column(Modifier.fillMaxWidth().padding(top = if (showHeader) 8.dp else 2.dp)) {
        // The header opens the user's own profile for their messages and the author's profile
        // otherwise.
        if (showHeader) Row(
            Modifier.clickableNoRipple { if (mine) openMine() else openProfile() }.padding(bottom = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChatRobot(paynym, 22.dp)
            Spacer(Modifier.width(6.dp))
            OneLine(name, ChatStyle.mono(9f, FontWeight.ExtraBold), paynymColor)
            handle?.let { OneLine(" @$it", ChatStyle.mono(8f), PyTheme.faint) }
            tier?.let { OneLine(" · $it", ChatStyle.mono(8f, FontWeight.ExtraBold), PyTheme.primaryDim) }
        }
        BubbleFrame(mine, highlighted, Modifier.combinedClickable(
            interactionSource = remember { MutableInteractionSource() }, indication = null,
            onLongClick = { Haptics.warning(); actions = true }, onClick = {},
        ).testTag("bubble:${event.id}")) {
            // The quote box appears whenever a quote id exists. If the quoted event isn't loaded,
            // it still shows with the unavailable text and still scrolls to the id when tapped.
            if (quoteId != null) Column(
                Modifier.padding(bottom = 4.dp).border(1.dp, quoteAccent.copy(alpha = 0.6f), PyBox)
                    .clickableNoRipple { scrollToNip10(quoteId) }.padding(horizontal = 8.dp, vertical = 3.dp),
            ) {
                OneLine(quoteName ?: stringResource(R.string.chatx_earlier_message), ChatStyle.mono(7f, FontWeight.ExtraBold), quoteAccent)
                Text(quoted?.content?.let { DmReply.firstLine(it) } ?: stringResource(R.string.dmr_unavailable),
                    color = PyTheme.faint, style = ChatStyle.mono(9f), maxLines = 2)
            }
            val voice = remember(event.content) { VoiceNote.parse(event.content) }
            when {
                // A release card parsed from the event wins over a voice note, and a voice note
                // wins over the plain body. The parsed card is merged with any separate release
                // announcement.
                card != null -> ReleaseCardView(card.mergedWith(release))
                voice != null -> VoiceBubble(voice, mine)
                else -> MessageBody(event.content, event.id, mine, paynym, { isContact }, zoomImage, inRoom = true)
            }
            // A separate release announcement is drawn on its own only when the event itself isn't
            // a card, so it is never shown twice.
            release?.takeIf { card == null }?.let { ReleaseCardView(it) }
            if (reactions.isNotEmpty()) Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                reactions.forEach { r ->
                    Row(
                        Modifier.border(1.dp, if (r.mine) PyTheme.primary else PyTheme.line2, PyBox)
                            .clickableNoRipple { react(r.emoji) }.padding(horizontal = 5.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ReactionMark(r.emoji, if (r.mine) PyTheme.primary else PyTheme.primaryDim)
                        // The count appears only when more than one person has reacted.
                        if (r.count > 1) OneLine(" ${r.count}", ChatStyle.mono(8f), PyTheme.faint)
                    }
                }
            }
            Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Stamp(event.created_at, mine, outgoing, edited = edited)
                // The retry link appears only for a failed send and always passes the default
                // primary relay.
                if (outgoing == SendStatus.FAILED) OneLine(" " + stringResource(R.string.chatx_send_again), ChatStyle.mono(8f, FontWeight.ExtraBold),
                    PyTheme.danger, Modifier.clickableNoRipple { retry(com.dalvitor.pyblock.data.nostr.BackupRelays.DEFAULT_PRIMARY) })
            }
        }
    }
    // The sheet is titled with the profile name when there is one, and falls back to the display
    // name.
    if (actions) ShaSheet(profileName ?: name, onClose = { actions = false }) {
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            RuneReactions.runes.forEach { rune ->
                Box(Modifier.size(40.dp).border(1.dp, PyTheme.line2, PyBox)
                    .clickableNoRipple(rune.glyph) { react(rune.glyph); actions = false }, contentAlignment = Alignment.Center) {
                    RuneMark(rune, PyTheme.primary, 20.dp)
                }
            }
        }
        SheetAction(stringResource(R.string.chat_reply), PyTheme.fg) { actions = false; reply() }
        SheetAction(stringResource(R.string.chatx_copy), PyTheme.fg) { actions = false; copy() }
        SheetAction(stringResource(R.string.chatx_copy_link), PyTheme.fg) { actions = false; copyNevent() }
        // Messaging the author and copying their key are offered only on other people's messages.
        if (!mine) {
            SheetAction(stringResource(R.string.chatx_message_dm), PyTheme.fg) { actions = false; openDm() }
            SheetAction(stringResource(R.string.chatx_copy_npub), PyTheme.fg) { actions = false; copyAction() }
        }
        if (canEdit) SheetAction(stringResource(R.string.chat_edit), PyTheme.fg) { actions = false; edit() }
        // Delete does not retract straight away. It opens the confirmation sheet, and only its
        // confirm action calls retract.
        if (mine) SheetAction(stringResource(R.string.chat_delete_title), PyTheme.danger) { actions = false; confirmDelete = true }
    }
    if (confirmDelete) ShaSheet(stringResource(R.string.chat_delete_title), PyTheme.danger, { confirmDelete = false }) {
        Text(stringResource(R.string.chat_delete_body), color = PyTheme.fg, style = ChatStyle.mono(10f))
        SheetAction(stringResource(R.string.chat_delete_confirm), PyTheme.danger) { confirmDelete = false; retract() }
        SheetAction(stringResource(R.string.chatx_cancel), PyTheme.faint) { confirmDelete = false }
    }
}
