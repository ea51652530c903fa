package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.assistant.LocalAssistant
import com.dalvitor.pyblock.data.chat.ChatTranslator
import com.dalvitor.pyblock.data.chat.DmTranslations
import com.dalvitor.pyblock.data.chat.ReceiptCheck
import com.dalvitor.pyblock.data.chat.TranslateTarget
import com.dalvitor.pyblock.data.net.ChatMediaRepo
import com.dalvitor.pyblock.data.nostr.DMCrypto
import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.DmReply
import com.dalvitor.pyblock.data.nostr.Ephemeral
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.data.nostr.NostrUiState
import com.dalvitor.pyblock.data.util.PaymentReceipt
import com.dalvitor.pyblock.data.util.PaymentUri
import com.dalvitor.pyblock.ui.Haptics
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

// ── Selections and rows ─────────────────────────────────────────────────────────

/** A room message picked for its actions sheet or for the reaction picker. */
internal data class SelectedEvent(val event: NostrEvent, val mine: Boolean)

/** What a DM reply quotes: its parent's id, who wrote the parent and what the parent shows. */
data class ReplyContext(val parentId: String, val author: String, val kind: DmReply.Kind)

/** One row of a DM thread's list: its key, its message, and how the thread draws it. */
class RowEntry(
    val key: String,
    val message: DMMessage,
    val draw: @Composable (androidx.compose.foundation.lazy.LazyItemScope) -> Unit,
)

/**
 * A payment receipt line of a DM thread ([receipt], keyed by its message id) with the card the
 * wallet shows for it.
 */
class ReceiptBundle(val receipt: Receipt, val card: ReceiptCheck.Card) {
    /** The receipt message [receiptId] and what it claims. */
    data class Receipt(val receiptId: String, val mine: Boolean, val paid: PaymentReceipt)
}

/** A relay a DM thread travels through and whether it is up. */
data class RelayStatus(val url: String, val up: Boolean)

/** A message sealed into a link (the ciphertext on the media host, the key in the fragment). */
data class ChatClip2Url(val url: String) {
    override fun toString() = url
}

// ── Room helpers ────────────────────────────────────────────────────────────────

/**
 * The chat terms were agreed: the choice is kept, the terms sheet closes and the room is primed
 * for auto-loading; a reply the user picked before agreeing stays picked.
 */
internal fun acceptRules(
    client: NostrClient,
    prefs: SharedPreferences,
    accepted: MutableState<Boolean>,
    showRules: MutableState<Boolean>,
    primed: MutableState<Boolean>,
    replyTo: MutableState<NostrEvent?>,
) {
    Haptics.thock()
    prefs.edit().putBoolean(RULES_KEY, true).apply()
    accepted.value = true
    showRules.value = false
    primed.value = true
    // Our profile goes out with the first post, so others see our name on it.
    if (replyTo.value == null) client.republishProfile()
}

internal const val RULES_KEY = "rules.accepted"

/**
 * A picture chosen in the room's picker: closes the picker and hands the pick to the room, which
 * posts it with the reply and room chosen at that moment. A cancelled pick does nothing more.
 */
internal fun onImagePicked(
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    pendingImage: MutableState<Uri?>,
    showPicker: MutableState<Boolean>,
    client: NostrClient,
    context: Context,
    uri: Uri?,
) {
    showPicker.value = false
    if (uri == null) return
    client.setRejection(null)
    uploading.value = true
    pendingImage.value = uri
}

/** A day divider's label: today, yesterday, or the date. */
@Composable
internal fun dayLabel(epochSeconds: Long): String = dayText(epochSeconds, LocalContext.current)

internal fun dayText(epochSeconds: Long, ctx: Context): String {
    val day = Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate()
    val today = LocalDate.now()
    return when (day) {
        today -> ctx.getString(R.string.chatx_today)
        today.minusDays(1) -> ctx.getString(R.string.chatx_yesterday)
        else -> day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }.uppercase()
}

/** A short notice. */
internal fun toast(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()

/** Waits for [d]. */
internal suspend fun <T> await(d: Deferred<T>): T = d.await()

/** Keeps the assistant's model loaded (or lets it go) when [on] differs from what [kept] holds. */
internal fun keepWarm(kept: Ref.BooleanRef, on: Boolean) {
    if (on == kept.element) return
    kept.element = on
    LocalAssistant.keepLoaded(on)
}

/** Toggles a room message's translation. */
internal fun toggleTranslation(
    translation: MsgTranslation,
    context: Context,
    scope: CoroutineScope,
    message: NostrEvent,
    translationState: MutableState<MsgTranslation>,
) {
    translation.toggle(context, scope, message.content)
    translationState.value = translation
}

// ── DM helpers ──────────────────────────────────────────────────────────────────

/** A message can be replied to when it may be answered and still sits in the peer's thread. */
internal fun canReply(client: NostrClient, peerKey: String, state: State<NostrUiState>, m: DMMessage): Boolean =
    DmReply.answerable(m) && peerKey !in state.value.blockedUsers &&
        state.value.conversations[peerKey].orEmpty().any { it.id == m.id } && client.myPubkey != peerKey

/** Starts a reply to [m]: an edit in progress is given up, and the reply replaces any earlier one. */
internal fun startReply(
    client: NostrClient,
    peerKey: String,
    state: State<NostrUiState>,
    editing: MutableState<DMMessage?>,
    draft: MutableState<String>,
    replyTo: MutableState<DMMessage?>,
    m: DMMessage,
) {
    if (!canReply(client, peerKey, state, m)) return
    if (editing.value != null) {
        editing.value = null
        draft.value = ""
    }
    replyTo.value = m
    Haptics.tap()
}

/** The receipt card the wallet shows for [rx]. */
internal fun cardFor(seen: Map<String, List<ReceiptCheck.Seen>>, mine: Boolean, rx: PaymentReceipt): ReceiptCheck.Card =
    ReceiptCheck.card(mine, rx.txid, rx.amountSats, seen)

/** The receipt lines of [thread], each with its card. */
internal fun receiptBundles(thread: List<DMMessage>, seen: Map<String, List<ReceiptCheck.Seen>>): List<ReceiptBundle> =
    thread.mapNotNull { m ->
        PaymentUri.parseReceipt(m.text)?.let { rx -> ReceiptBundle(ReceiptBundle.Receipt(m.id, m.mine, rx), cardFor(seen, m.mine, rx)) }
    }

/**
 * The send button of a DM thread: blank text sends nothing, and a pasted receipt the thread
 * already holds is not sent twice. [replyId] names the message replied to ("" for none).
 */
internal fun handleSend(
    text: String,
    bundles: List<ReceiptBundle>,
    context: Context,
    send: (String, List<ReceiptBundle>, String) -> Unit,
    replyId: String,
    scope: CoroutineScope,
    input: String,
) {
    val t = text.trim()
    if (t.isEmpty()) return
    val rx = PaymentUri.parseReceipt(t)
    if (rx != null && bundles.any { it.receipt.paid.txid.equals(rx.txid, ignoreCase = true) }) {
        Haptics.warning()
        toast(context, context.getString(R.string.chatx_receipt_already_sent))
        return
    }
    Haptics.thock()
    scope.launch { send(t, bundles, replyId) }
}

/** Sends a draft that failed again, by the same rules as [handleSend]. */
internal fun retryFailedDraft(
    draft: String,
    bundles: List<ReceiptBundle>,
    context: Context,
    send: (String, List<ReceiptBundle>, String) -> Unit,
    replyId: String,
    scope: CoroutineScope,
    input: String,
) = handleSend(draft, bundles, context, send, replyId, scope, input)

/** The queued job that seals a picked picture and sends it to [toPubkey] (see [sealAndSendPhoto]). */
internal fun uploadImageAction(bytes: ByteArray, client: NostrClient, toPubkey: String, replyId: String?): suspend () -> Boolean =
    { sealAndSendPhoto(bytes, client, toPubkey, replyId) }

/**
 * Seals [text] with a fresh key, puts the ciphertext on the media host and gives back a link
 * whose fragment holds the key: only who gets the link can read it.
 */
internal suspend fun encryptoChatClip(context: Context, text: String): Result<ChatClip2Url> = runCatching {
    val sealed = DMCrypto.seal(text.toByteArray(Charsets.UTF_8)) ?: error("seal failed")
    val url = ChatMediaRepo.uploadEncrypted(sealed.blob) ?: error(context.getString(R.string.chat_image_upload_failed))
    ChatClip2Url(DMCrypto.marker(url, sealed))
}

/** Copies one of our own sent messages as plain text. */
internal fun abWrapChatClip(context: Context, text: String, sent: Boolean, clipboard: ClipboardManager) {
    if (!sent) return
    clipboard.setText(AnnotatedString(text))
    toast(context, context.getString(R.string.chatx_copied))
}

/** Expands a reply's parent into what its quote shows. */
internal fun replyContexts(thread: List<DMMessage>, peerName: String, you: String): Map<String, ReplyContext?> =
    thread.filter { it.replyTo != null }.associate { m ->
        m.id to DmReply.find(m.replyTo!!, thread)?.let { p ->
            ReplyContext(p.id, if (p.mine) you else peerName, DmReply.kind(p.text))
        }
    }

/**
 * Translates a DM: the plain text is fetched off the main thread, and the outcome goes into
 * [translations], or asks for models ([askModels]) or the source language ([askSource]).
 */
internal fun translate(
    scope: CoroutineScope,
    context: Context,
    client: NostrClient,
    peerKey: String,
    translations: MutableState<DmTranslations>,
    askModels: MutableState<Pair<DMMessage, ChatTranslator.Result.NeedsModels>?>,
    askSource: MutableState<Pair<DMMessage, List<String>>?>,
    message: DMMessage,
    from: String?,
) {
    scope.launch {
        val text = await(client.dmContent(message.id)) ?: message.text
        val live = client.state.value.conversations[peerKey]?.find { it.id == message.id }
        val now = System.currentTimeMillis() / 1000
        when (val r = ChatTranslator.translate(context, text, TranslateTarget.current(context), from = from)) {
            is ChatTranslator.Result.Done -> translations.value = translations.value.withText(message.id, message.text, r.text, live, now)
            ChatTranslator.Result.SameLanguage ->
                translations.value = translations.value.withNote(message.id, message.text, DmTranslations.Note.SAME, live, now)
            ChatTranslator.Result.Unavailable ->
                translations.value = translations.value.withNote(message.id, message.text, DmTranslations.Note.UNAVAILABLE, live, now)
            is ChatTranslator.Result.NeedsModels -> askModels.value = message to r
            is ChatTranslator.Result.NeedsSource -> askSource.value = message to r.options
        }
    }
}

/** The line a DM's info shows: when it was written and received, its timer and its delivery. */
internal fun NostrClient.messageInfo(m: DMMessage): String {
    val parts = mutableListOf(ChatStyle.timeOnly(m.rawAt))
    if (m.createdAt != m.rawAt) parts += "→ " + ChatStyle.timeOnly(m.createdAt)
    m.expiresAt?.let { parts += "⏱ " + ChatStyle.timeOnly(it) }
    m.editedAt?.let { parts += "✎ " + ChatStyle.timeOnly(it) }
    if (forwardSecrecyWith(m.peer)) parts += "FS"
    if (m.mine) state.value.sendStatus[m.id]?.let { parts += it.name }
    return parts.joinToString("  ")
}

/** Whether [m] is a disappearing-timer line. */
internal fun isTimerLine(m: DMMessage): Boolean = Ephemeral.parse(m.text) != null
