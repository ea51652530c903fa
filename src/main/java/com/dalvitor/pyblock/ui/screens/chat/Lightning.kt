package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.util.Bech32
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A Lightning invoice found in a DM: the BOLT11 invoice (`lnbc…`) or BOLT12 offer (`lno1…`), the
 * message it came in and the amount it asks (null: any amount).
 */
data class InvoiceResult(val messageId: String, val invoice: String, val bolt12: Boolean, val amountSats: Long?)

/** The fields of a BOLT12 offer the chat shows: amount, description and issuer. */
data class ParsedBolt12(val offer: String, val amountMsat: Long?, val description: String?, val issuer: String?) {
    companion object {
        /** Decodes an offer (`lno1…`, bech32 without checksum, `+` joins allowed); null when it isn't one. */
        fun parse(text: String): ParsedBolt12? {
            val offer = text.trim().replace(Regex("""\+\s*"""), "").lowercase()
            if (!offer.startsWith("lno1")) return null
            val words = offer.substring(4).map { CHARSET.indexOf(it).takeIf { i -> i >= 0 } ?: return null }
            val bytes = Bech32.convertBits(ByteArray(words.size) { words[it].toByte() }, 5, 8, false) ?: return null
            var amount: Long? = null; var desc: String? = null; var issuer: String? = null
            var i = 0
            // TLV stream: bigsize type, bigsize length, value.
            fun bigsize(): Long? {
                if (i >= bytes.size) return null
                val first = bytes[i++].toInt() and 0xff
                val n = when (first) { 0xfd -> 2; 0xfe -> 4; 0xff -> 8; else -> return first.toLong() }
                if (i + n > bytes.size) return null
                var v = 0L
                repeat(n) { v = (v shl 8) or (bytes[i++].toLong() and 0xff) }
                return v
            }
            while (i < bytes.size) {
                val type = bigsize() ?: return null
                val len = bigsize()?.toInt() ?: return null
                if (len < 0 || len > bytes.size - i) return null
                val v = bytes.copyOfRange(i, i + len)
                i += len
                when (type) {
                    8L -> amount = v.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
                    10L -> desc = String(v, Charsets.UTF_8)
                    18L -> issuer = String(v, Charsets.UTF_8)
                }
            }
            return ParsedBolt12(offer, amount, desc, issuer)
        }

        private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    }
}

private val BOLT11 = Regex("""\b(lnbc|lntb|lntbs|lnbcrt)(\d+[munp]?)?1[02-9ac-hj-np-z]{6,}\b""", RegexOption.IGNORE_CASE)
private val BOLT12 = Regex("""\blno1(?:[02-9ac-hj-np-z]|\+\s*){8,}""", RegexOption.IGNORE_CASE)

/** The amount a BOLT11 invoice's human-readable part asks, in sats (rounded down); null for any amount. */
internal fun bolt11Sats(invoice: String): Long? {
    val m = BOLT11.find(invoice) ?: return null
    val amt = m.groupValues[2].ifEmpty { return null }
    val unit = amt.last().lowercaseChar().takeIf { !it.isDigit() }
    val n = (if (unit != null) amt.dropLast(1) else amt).toBigDecimalOrNull() ?: return null
    // 1 BTC = 1e8 sats; m = 1e-3, u = 1e-6, n = 1e-9, p = 1e-12 BTC.
    val sats = when (unit) {
        null -> n.movePointRight(8)
        'm' -> n.movePointRight(5)
        'u' -> n.movePointRight(2)
        'n' -> n.movePointLeft(1)
        else -> n.movePointLeft(4)
    }
    return sats.toLong()
}

/** The invoice a text carries, if any. */
internal fun invoiceIn(messageId: String, text: String): InvoiceResult? {
    BOLT11.find(text)?.let { return InvoiceResult(messageId, it.value, false, bolt11Sats(it.value)) }
    val offer = BOLT12.find(text)?.value?.let { ParsedBolt12.parse(it) } ?: return null
    return InvoiceResult(messageId, offer.offer, true, offer.amountMsat?.let { it / 1000 })
}

/**
 * Picks the newest invoice the peer sent in the thread and reads its amount into [decodedAmount];
 * [sats] (the amount the user typed) wins over it for [selectedSats]. No invoice, or none with
 * an amount while none was typed, is an error.
 */
internal fun pickInvoice(
    client: NostrClient,
    peer: String,
    sats: Long?,
    selectedSats: (Long?) -> Unit,
    decodedAmount: MutableState<Long?>,
    isLoadingInvoice: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    isLoadingInvoice.value = true
    errorState.value = null
    val found = client.state.value.conversations[peer].orEmpty().asReversed()
        .firstNotNullOfOrNull { m -> if (m.mine) null else invoiceIn(m.id, m.text) }
    isLoadingInvoice.value = false
    if (found == null) {
        errorState.value = com.dalvitor.pyblock.data.store.AppStrings.get(R.string.chatx_no_invoice)
        return
    }
    decodedAmount.value = found.amountSats
    val chosen = sats ?: found.amountSats
    if (chosen == null) errorState.value = com.dalvitor.pyblock.data.store.AppStrings.get(R.string.dm_any_amount)
    selectedSats(chosen)
}

/**
 * Picks the invoice of message [id]: its amount goes to [setDecodedAmount], and to
 * [setSelectedAmount] unless [lockAmount] (an invoice already fixes it). Nothing happens while
 * [blocked], or when the message is the invoice already picked ([current]).
 */
internal fun pickInvoice(
    client: NostrClient,
    id: String,
    peer: String,
    current: InvoiceResult?,
    lockAmount: Boolean,
    blocked: Boolean,
    setSelectedAmount: (Long?) -> Unit,
    setDecodedAmount: (Long?) -> Unit,
) {
    if (blocked || current?.messageId == id) return
    val m = client.state.value.conversations[peer]?.firstOrNull { it.id == id } ?: return
    val found = invoiceIn(m.id, m.text) ?: return
    setDecodedAmount(found.amountSats)
    if (!lockAmount) setSelectedAmount(found.amountSats)
}

/** Opens [invoice] in the phone's Lightning wallet; false when none is installed. */
internal fun openInWallet(ctx: Context, invoice: String): Boolean = runCatching {
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("lightning:$invoice")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}.isSuccess

/**
 * The actions of a DM bubble that carries an invoice: the decoded offer, open in a Lightning
 * wallet, copy, edit the reply, and send with a note. [full] is the message text, [m] its id.
 */
@Composable
internal fun BubbleActionsMenu(
    full: String,
    client: NostrClient,
    ended: Boolean,
    sendWithNote: () -> Unit,
    m: String,
    clipboard: ClipboardManager,
    context: Context,
    scope: CoroutineScope,
    beginEdit: () -> Unit,
    loadingBolt12: MutableState<Boolean>,
    bolt12: MutableState<ParsedBolt12?>,
) {
    val inv = invoiceIn(m, full)
    if (inv != null) {
        Text(inv.amountSats?.let { ChainTags.coins(it) + " BTC" } ?: stringResource(R.string.dm_any_amount),
            color = PyTheme.hero, style = ChatStyle.mono(14f))
        bolt12.value?.let { o ->
            o.description?.let { Text(it, color = PyTheme.fg, style = ChatStyle.mono(10f)) }
            o.issuer?.let { Text(it, color = PyTheme.faint, style = ChatStyle.mono(9f)) }
        }
        if (inv.bolt12 && bolt12.value == null && !loadingBolt12.value) SheetAction(stringResource(R.string.chatx_invoice_details), PyTheme.fg) {
            loadingBolt12.value = true
            scope.launch {
                bolt12.value = withContext(Dispatchers.Default) { ParsedBolt12.parse(inv.invoice) }
                loadingBolt12.value = false
            }
        }
        SheetAction(stringResource(R.string.chatx_invoice_open), PyTheme.primary) {
            if (!openInWallet(context, inv.invoice)) toast(context, context.getString(R.string.chatx_no_ln_wallet))
        }
        SheetAction(stringResource(R.string.chatx_copy), PyTheme.fg) {
            clipboard.setText(AnnotatedString(inv.invoice)); toast(context, context.getString(R.string.chatx_copied))
        }
    }
    if (!ended) {
        SheetAction(stringResource(R.string.chat_edit), PyTheme.fg, beginEdit)
        SheetAction(stringResource(R.string.chatx_send_with_note), PyTheme.fg, sendWithNote)
    }
}
