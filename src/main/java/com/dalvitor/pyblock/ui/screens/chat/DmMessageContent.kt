/*
 * Draws one direct-message row: a day separator when needed, a reply quote, the bubble chosen for
 * the message text, and, for the peer's messages, a shield line. The text is checked against a
 * receipt, a payment request, a voice note and an ephemeral line. The first matching branch in a
 * fixed order picks the bubble, and unmatched text becomes a text bubble. The shared MutableState
 * fields (highlight, receipt detail, translation download, long-press target) are read here and
 * handed to the action objects built for the bubbles, so the owning screen sees the same state.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.chat.DmTranslations
import com.dalvitor.pyblock.data.chat.ReceiptCheck
import com.dalvitor.pyblock.data.chat.VoiceNote
import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.DeliveryMark
import com.dalvitor.pyblock.data.nostr.DmFsReset
import com.dalvitor.pyblock.data.nostr.Ephemeral
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrUiState
import com.dalvitor.pyblock.data.util.PaymentReceipt
import com.dalvitor.pyblock.data.util.PaymentUri
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.stickers.stickerOf
import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.theme.PyTheme

internal class DmMessageContent(
    private val message: DMMessage,
    private val highlighted: MutableState<String?>,
    private val index: Int,
    private val thread: List<DMMessage>,
    private val pid: String?,
    private val peerName: String?,
    private val myAddress: String?,
    private val onPay: (address: String, sats: Long, peerKey: String) -> Unit,
    private val peerKey: String,
    private val mark: DeliveryMark,
    private val seen: Boolean,
    private val peerPaynym: String?,
    private val peerIsContact: Boolean,
    private val client: NostrClient,
    private val onBack: () -> Unit,
    private val parent: DMMessage?,
    private val parentAuthor: String?,
    private val jumpToParent: () -> Unit,
    private val seenTxs: Map<String, List<ReceiptCheck.Seen>>,
    private val ctx: Context,
    private val wallets: State<List<VanityWallet>>,
    private val detailMine: MutableState<Boolean>,
    private val detail: MutableState<PaymentReceipt?>,
    private val translations: MutableState<DmTranslations>,
    private val trDownload: MutableState<Pair<String, Int>?>,
    private val actionsFor: MutableState<DMMessage?>,
    private val nostrState: State<NostrUiState>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                // highlighted message gets a faint tint
                if (highlighted.value == message.id) Modifier.background(
                    PyTheme.primary.copy(alpha = 0.10f),
                    PyBox,
                ) else Modifier,
            ),
    ) {
        // Index 0 short-circuits the check, so thread[-1] is never read. After that, a separator
        // appears whenever the previous message's createdAt falls on a different day.
        if (index == 0 || !ChatStyle.sameDay(thread[index - 1].createdAt, message.createdAt)) {
            DaySeparator(dayLabel(message.createdAt))
        }
        val rx = PaymentUri.parseReceipt(message.text)
        // Request parsing is skipped once a receipt parses, so text that matches both forms is
        // shown only as a receipt.
        val req = if (rx == null) PaymentUri.parse(message.text) else null
        // Voice and ephemeral parses are cached per text, while receipt and request parsing run
        // again on every recomposition.
        val voice = remember(message.text) { VoiceNote.parse(message.text) }
        val eph = remember(message.text) { Ephemeral.parse(message.text) }
        // an ordinary text bubble carries its reply quote inside
        val plainText = rx == null && req == null && voice == null && eph == null &&
            stickerOf(message.text) == null && ChatShareMsg.parse(message.text) == null &&
            !message.text.startsWith("pyblock:")
        // any other reply shows its quote above the content
        if (pid != null && !plainText && eph == null) Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = if (message.mine) Alignment.End else Alignment.Start,
        ) {
            // Ephemeral messages are also non-plain, so they are excluded explicitly. The quote
            // column aligns to the sender's side like the bubble.
            DmQuote(parent, parentAuthor, jumpToParent)
        }
        when {
            // Branch order decides ties: an ephemeral line wins over everything, and DmFsReset
            // lines are checked before voice and payment forms.
            eph != null -> EphemeralLine(eph)
            DmFsReset.isAnyLine(message.text) -> FsSystemLine(message.text, peerName)
            voice != null -> Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = if (message.mine) Alignment.End else Alignment.Start,
            ) {
                VoiceBubble(voice, message.mine)
                // The stamp sits in its own row beneath the voice bubble, inside the same
                // side-aligned column.
                Row(Modifier.padding(top = 2.dp)) {
                    DmStamp(message.createdAt, message.mine, mark, seen)
                }
            }
            // a voice marker that can't be played gets a note instead
            VoiceNote.isMarker(message.text) -> Text(
                stringResource(R.string.voice_cant_play),
                color = PyTheme.faint,
                style = ChatStyle.mono(9f),
            )
            // The card comes from seenTxs and the confirmation state from the wallets looked up by
            // txid. The detail action is remembered per message and receipt, so the bubble keeps a
            // stable callback.
            rx != null -> PayReceiptBubble(
                message,
                rx,
                cardFor(seenTxs, message.mine, rx),
                confFor(ctx, wallets, rx.txid),
                remember(message, rx) { ShowReceiptDetail(message, rx, detailMine, detail) },
            )
            // the peer's request is screened: PAY / ASK / REFUSE; my own need no screen
            req != null -> PayReqBubble(
                message,
                req,
                canPay = !message.mine && myAddress != null &&
                    req.chatDecision() == ChainTags.Decision.PAY,
                contextLabel = if (message.mine) null else when (req.chatDecision()) {
                    // Only PAY clears the label and can enable paying, and paying also needs
                    // myAddress. For example, a peer request decided ASK shows the unknown-request
                    // label and no pay action. My own requests never get a label.
                    ChainTags.Decision.PAY -> null
                    ChainTags.Decision.ASK -> stringResource(R.string.chain_unknown_request)
                    ChainTags.Decision.REFUSE -> stringResource(R.string.chain_refuse_request)
                },
                onPay = remember(onPay, req, peerKey) { PayRequestAction(onPay, req, peerKey) },
            )
            else -> {
                // shown() receives the current epoch second, so its result can change between
                // recompositions without any state change.
                val translated = translations.value.shown(message, System.currentTimeMillis() / 1000)
                // The note prefers a download in progress for this message, showing its Int or 0
                // when missing. Next comes a translation being shown, then a stored note outcome.
                // Null means no note is drawn.
                val translationNote = when {
                    trDownload.value?.first == message.id ->
                        stringResource(R.string.chat_tr_downloading, trDownload.value?.second ?: 0)
                    translations.value.shown(message, System.currentTimeMillis() / 1000) != null ->
                        stringResource(R.string.chat_translated)
                    else -> when (translations.value.note(message.id)) {
                        DmTranslations.Note.SAME -> stringResource(R.string.chat_translate_same)
                        DmTranslations.Note.UNAVAILABLE -> stringResource(R.string.chat_translate_unavailable)
                        DmTranslations.Note.DOWNLOAD_FAILED -> stringResource(R.string.chat_tr_download_failed)
                        null -> null
                    }
                }
                // The long-press action is remembered per message, so it targets actionsFor with
                // the right message after recomposition.
                val onLongPress: () -> Unit =
                    remember(message) { SetActionsForAction(message, actionsFor) }
                val replyContent: (@Composable () -> Unit)? =
                    if (pid != null && plainText) { { DmQuoteContent(parent, parentAuthor, jumpToParent)() } } else null

                // The display name falls back to peerKey when no paynym is known. The trailing
                // lambda asks the client for this message's info.
                TextBubble(
                    message,
                    mark,
                    seen,
                    peerPaynym ?: peerKey,
                    peerIsContact,
                    translated,
                    translationNote,
                    onLongPress,
                    replyContent,
                ) { client.messageInfo(message) }
            }
        }
        // Only the peer's messages get the shield line. Blocking reports the peer to the client
        // with the value onBlock supplies, then calls onBack to leave the chat.
        if (!message.mine) ShieldLine(
            messageId = message.id,
            text = message.text,
            authorName = nostrState.value.profiles[peerKey],
            authorPubkey = peerKey,
            where = client.scamContext(peerKey, message.createdAt),
            onBlock = { client.reportScam(peerKey, it); onBack() },
        )
    }
    }
}
