/*
 * Builds one activity feed covering every wallet in WalletStore. A LaunchedEffect turns each
 * wallet's cached transaction statuses and its failed sends into rows, and reruns whenever the
 * wallet list, node cache versions, tip heights or failure map change. A loop tied to the
 * lifecycle keeps a separate list of pending rows. Both lists are merged by id and sorted by
 * activityOrder. The feed shows RECENT_COUNT rows, or pages of ACTIVITY_PAGE rows when expanded.
 * Tapping a row opens TxDetailSheet, which shows the amount, counterparty, status, a note saved
 * through TxLabelStore and copyable fields, and for confirmed rows can start a block lookup whose
 * result opens BlockDetailSheet.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.Contacts
import com.dalvitor.pyblock.data.model.CBDetail
import com.dalvitor.pyblock.data.store.HideAmounts
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.data.wallet.SendStatusStore
import com.dalvitor.pyblock.data.wallet.SentRecord
import com.dalvitor.pyblock.data.wallet.SentStore
import com.dalvitor.pyblock.data.wallet.TxLabelStore
import com.dalvitor.pyblock.data.wallet.WalletActivityCache
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.CopyGlyph
import com.dalvitor.pyblock.ui.components.Identicon
import com.dalvitor.pyblock.ui.components.WalletArrow
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.cleanblocks.BlockDetailSheet
import com.dalvitor.pyblock.ui.screens.cleanblocks.Cb
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaActRow
import com.dalvitor.pyblock.ui.sha.ShaArrow
import com.dalvitor.pyblock.ui.sha.ShaBottomSheet
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.ShaSectionLabel
import kotlin.math.abs
import kotlinx.coroutines.launch

/** Rows revealed per "show more" tap. */
private const val ACTIVITY_PAGE = 50

/**
 * Cross-wallet activity feed. Aggregates each wallet's cached transactions
 * (falling back to the persisted cache before the first pass has run) plus
 * its failed sends into one list, each row carrying the wallet label and
 * address it landed on.
 */
@Composable
fun WalletActivity(vm: WalletViewModel) {
    val context = LocalContext.current
    // Kept as a State object and not only as a delegate, so that pollWalletMempool receives the
    // State holder rather than one list value.
    val walletsState = WalletStore.wallets.collectAsState()
    val wallets by walletsState
    var actRows by remember { mutableStateOf<List<ActRow>>(emptyList()) }
    // Held as a raw State for the same reason: pollWalletMempool is handed this holder, while the
    // delegate below lets this composable read and prune it.
    val pendingRowsState = remember { mutableStateOf<List<ActRow>>(emptyList()) }
    var pendingRows by pendingRowsState
    // Rebuild keys: a node's tx-cache version and tip height (confirmations).
    val cacheVersion = wallets.sumOf { vm.node(it).txCacheVersion.toLong() }
    // A new tip on a node changes this sum, which restarts the rebuild so that confirmation counts
    // are computed again.
    val tipSum = wallets.sumOf { vm.node(it).tipHeight.toLong() }
    // remember runs each load once, when this composable enters composition and not on every
    // recomposition, so the flows collected below are loaded first.
    remember { SendStatusStore.ensureLoaded(context) }
    remember {
        SentStore.ensureLoaded(context)
        TxLabelStore.ensureLoaded(context)
    }
    val sent by SentStore.records.collectAsState()
    val notes by TxLabelStore.labels.collectAsState()
    val sendFailures by SendStatusStore.failed.collectAsState()
    // The persisted cache is only consulted until the first rebuild for the
    // current wallet list has run.
    var primeDone by remember(wallets) { mutableStateOf(false) }
    // Any change of key cancels an unfinished run and starts over. The whole list is built locally
    // and assigned at once, so rows from an old pass and a new pass never mix.
    LaunchedEffect(wallets, cacheVersion, tipSum, sendFailures) {
        // Snapshot of the flag at launch. A pass that starts before the first rebuild may read the
        // persisted cache; later passes use only the in-memory cache, even when a wallet's cache
        // is empty.
        val done = primeDone
        val list = ArrayList<ActRow>()
        for (w in wallets) {
            val node = vm.node(w)
            var cached = WalletActivityCache.cached(context, w.id)
            if (cached.isEmpty() && !done) {
                cached = WalletActivityCache.persisted(context, w)
            }
            // The live node tip is preferred; a tip of 0 or less means the node has none yet, so
            // the tip stored with the wallet is used instead.
            val tip = if (node.tipHeight > 0) node.tipHeight else w.cachedTip
            for (status in cached) {
                // A transaction that nets to zero for this wallet produces no row.
                if (status.net == 0L) continue
                // Confirmations are tip − height + 1: tip 800010 and height 800001 give 10. A
                // height above a stale tip, or a confirmed status without a height, gives 0. An
                // unconfirmed status gives null, which confLabel shows as pending.
                val confs = if (status.confirmed) {
                    status.height?.let { h ->
                        if (tip >= h) (tip - h + 1) else 0
                    } ?: 0
                } else null
                // The id pairs the txid with the wallet id, so a transaction between two own
                // wallets yields one row per wallet, each with its own net and label.
                list += ActRow(
                    id = status.txid + w.id, txid = status.txid, net = status.net,
                    address = w.address, label = w.label, confirmations = confs,
                    timestamp = status.timestamp, height = status.height,
                    confirmed = status.confirmed, sortHeight = status.height,
                )
            }
            // Failed sends of this wallet, shown until a cached tx carries the same txid.
            val realTxids = cached.mapTo(HashSet()) { it.txid }
            // A failed send becomes a row with notSent set and null confirmations. Its sortHeight
            // is the tip recorded at failure, or null when that tip was 0, which sorts it below
            // rows that have a height.
            list += sendFailures.values
                .filter { e -> e.walletId == w.id && e.txid !in realTxids }
                .map { e ->
                    ActRow(
                        id = e.txid + w.id, txid = e.txid, net = e.net,
                        address = w.address, label = w.label, confirmations = null,
                        timestamp = e.atSec, height = null, notSent = true,
                        confirmed = false, sortHeight = e.tipAt.takeIf { h -> h > 0 },
                    )
                }
        }
        // Assigned only after every wallet has been processed.
        actRows = list
        // Marks the first pass as done for this wallet list. primeDone is keyed on wallets, so a
        // new list resets it and the persisted cache is consulted again.
        primeDone = true
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on wallets: a changed list cancels the loop and restarts it, pruning against the new
    // list.
    LaunchedEffect(wallets) {
        // The block runs each time the screen reaches RESUMED and is cancelled when it drops below
        // that state, so polling stops while the screen is paused.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Drops pending rows whose id (txid + wallet id) ends with no current wallet id, that
            // is, rows that belong to removed wallets.
            pendingRows = pendingRows.filter { row -> wallets.any { w -> row.id.endsWith(w.id) } }
            // Then incoming payments still in the mempool, polled while the screen is resumed.
            pollWalletMempool(walletsState, pendingRowsState)
        }
    }
    // Rebuilt rows take precedence; pending rows only add ids not already present.
    val rows = remember(actRows, pendingRows, wallets) {
        // A pending row is added only when no rebuilt row has its id, so the rebuilt version of a
        // transaction wins; the merged list is then ordered by activityOrder.
        val ids = actRows.mapTo(HashSet()) { it.id }
        (actRows + pendingRows.filter { it.id !in ids })
            .sortedWith(activityOrder)
    }
    // selected is the row whose detail sheet is open. blockDetail, receivedSheet and blockNote
    // hold the block lookup's result, its in-flight flag and its message.
    var selected by remember { mutableStateOf<ActRow?>(null) }
    var blockDetail by remember { mutableStateOf<CBDetail?>(null) }
    var receivedSheet by remember { mutableStateOf(false) }
    var blockNote by remember { mutableStateOf<String?>(null) }
    // This scope is tied to the composable, so a running block lookup is cancelled when the screen
    // leaves composition.
    val activityScope = rememberCoroutineScope()
    // read so a rate change recomposes the fiat amounts
    BtcPrice.rates.collectAsState().value
    // Number of rows shown while expanded; it grows by ACTIVITY_PAGE per tap. With 120 rows the
    // list shows 50, then 100, then all 120 once shown reaches 150.
    var shown by remember { mutableStateOf(ACTIVITY_PAGE) }
    var showAll by remember { mutableStateOf(false) }
    var noteTarget by remember { mutableStateOf<ActRow?>(null) }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ShaSectionLabel(stringResource(R.string.home_recent_activity))
            Spacer(Modifier.weight(1f))
            // The toggle appears only when there are more than RECENT_COUNT rows; otherwise the
            // collapsed view already shows every row.
            if (rows.size > RECENT_COUNT) {
                ShaLine(
                    if (showAll) stringResource(R.string.home_show_less)
                    else stringResource(R.string.home_see_all, rows.size),
                    Sha.mono(9f, FontWeight.ExtraBold),
                    Sha.pp,
                    Modifier.heightIn(min = 44.dp)
                        .wrapContentHeight(Alignment.CenterVertically)
                        .clickableNoRipple {
                            Haptics.tap()
                            showAll = !showAll
                            // Paging resets on both expand and collapse, so expanding again starts
                            // with one page.
                            shown = ACTIVITY_PAGE
                        },
                    1.sp,
                )
            }
        }
        // Without the 44dp toggle the header row is shorter, so this spacer adds room above the
        // rows.
        if (rows.size <= RECENT_COUNT) Spacer(Modifier.height(8.dp))
        if (rows.isEmpty()) {
            Text(
                stringResource(R.string.activity_empty),
                modifier = Modifier.padding(vertical = 8.dp),
                color = Sha.faint,
                style = Sha.mono(8f),
            )
        } else {
            // The collapsed view takes the first RECENT_COUNT rows of the sorted list; take on a
            // shorter list returns the whole list.
            val visible = rows.take(if (showAll) shown else RECENT_COUNT)
            visible.forEach { row ->
                val sentRec = if (row.net < 0) sent[row.txid] else null
                ActivityRow(
                    row, sentRec?.let { sentTo(context, it) },
                    payerName(row), notes[row.txid],
                ) { selected = row }
            }
            // Shown while rows remain beyond the current page, with the remaining count: 120 rows
            // with shown at 100 give 20.
            if (showAll && rows.size > shown) {
                ShaLine(
                    stringResource(R.string.activity_show_more, rows.size - shown),
                    Sha.mono(9f, FontWeight.ExtraBold),
                    Sha.pp,
                    Modifier.fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .wrapContentHeight(Alignment.CenterVertically)
                        .clickableNoRipple {
                            Haptics.tap()
                            shown += ACTIVITY_PAGE
                        },
                    1.sp,
                    TextAlign.Center,
                )
            }
        }
    }
    // Note dialog titled by a shortened txid, its first 10 and last 6 characters. Saving writes
    // the note through TxLabelStore and closes the dialog; cancelling only closes it.
    noteTarget?.let { target ->
        SaveToBookDialog(
            target.txid.take(10) + "…" + target.txid.takeLast(6),
            notes[target.txid].orEmpty(),
            R.string.activity_note_title,
            { v ->
                TxLabelStore.set(context, target.txid, v)
                noteTarget = null
            },
            { noteTarget = null },
        )
    }
    selected?.let { row ->
        val hasBlock = (row.confirmations ?: 0) > 0
        val notFound = stringResource(R.string.wallets_block_not_found)
        // Sets receivedSheet as the in-flight flag and clears the old message before launching.
        // loadBlockDetail gets the not-found text plus setters for the flag, the block detail, the
        // selected row and the message.
        val onViewBlock: (() -> Unit)? = if (hasBlock) ({
            receivedSheet = true; blockNote = null
            activityScope.launch {
                loadBlockDetail(
                    notFound, row,
                    { receivedSheet = it },
                    { blockDetail = it },
                    { selected = it },
                    { blockNote = it },
                )
            }
        }) else null
        // Here the pair is (recipient, contact name), the reverse of the order ActivityRow
        // receives, because TxDetailSheet uses the recipient for the identicon and the copy field.
        // Dismissing the sheet clears the selection, the message and the in-flight flag together.
        val sentRec = if (row.net < 0) sent[row.txid] else null
        TxDetailSheet(
            row, sentRec?.let { it.recipient to sentTo(context, it).first },
            payerName(row), notes[row.txid].orEmpty(),
            { v -> TxLabelStore.set(context, row.txid, v) },
            onViewBlock, receivedSheet, blockNote,
        ) { selected = null; blockNote = null; receivedSheet = false }
    }
    // Opened when a block lookup sets a detail; closing the sheet clears it.
    blockDetail?.let { detail ->
        // the sheet's window gets this screen's context and configuration
        val sheetContext = LocalContext.current
        val configuration = LocalConfiguration.current
        ShaBottomSheet(
            { blockDetail = null },
            containerColor = Cb.surface,
        ) {
            CompositionLocalProvider(
                LocalContext provides sheetContext,
                LocalConfiguration provides configuration,
            ) { BlockDetailSheet(detail) }
        }
    }
}

/** The PayNym the money came from, when the label carries one ("PayNym ← <nym>");
 * "external" yields none. */
private fun payerName(r: ActRow): String? =
    if (r.label.startsWith("PayNym ← ") && !r.label.contains(" + ")) {
        // For example, "PayNym ← nym1" gives "nym1". A label containing " + ", a bare prefix or
        // "external" gives null.
        r.label.removePrefix("PayNym ← ").takeIf { it.isNotEmpty() && it != "external" }
    } else null

/** Contact name for an own send (stored name as fallback) and its recipient. */
private fun sentTo(
    ctx: Context,
    rec: SentRecord,
): Pair<String?, String> =
    (Contacts.nameFor(ctx, rec.contactValue) ?: rec.contactName) to rec.recipient

/**
 * Builds one list row. The title is the note, else the counterparty line, else a generic received
 * or sent label. The meta line joins the relative age with the block height once confirmed, or
 * with the wallet label otherwise.
 */
@Composable
private fun ActivityRow(
    r: ActRow, knownSent: Pair<String?, String>?,
    payerName: String?, note: String?, onClick: () -> Unit,
) {
    // A zero net counts as incoming, although zero-net statuses are skipped when rows are built.
    val incoming = r.net >= 0
    val notSent = r.notSent
    val pp = Sha.pp
    // A failed send's colour overrides the direction colour.
    val accent = if (notSent) Sha.danger else if (incoming) Sha.ok else pp
    // counterparty: the contact a send went to, or the PayNym a receive came from
    val line = when {
        // A known send shows the contact name, or the shortened recipient when no name is stored.
        knownSent != null ->
            stringResource(R.string.activity_to, knownSent.first ?: shortTx(knownSent.second))
        incoming && payerName != null -> stringResource(R.string.activity_from, payerName)
        else -> null
    }
    // a note replaces the title line
    val title = if (!note.isNullOrBlank()) "✎ $note"
    else line ?: stringResource(
        if (incoming) R.string.activity_detail_received else R.string.activity_detail_sent
    )
    val meta = buildList {
        r.timestamp?.let { add(ago(it)) }
        if (r.height != null && (r.confirmations ?: 0) > 0) {
            add(stringResource(R.string.activity_in_block, r.height.toString()))
        } else {
            add(r.label)
        }
    }.joinToString(" · ")
    // Uses thousands separators and the U+2212 minus sign: a net of -12345 gives "−12,345 sats",
    // with the digits passed through HideAmounts.hide.
    val amount = (if (incoming) "+" else "−") + HideAmounts.hide("%,d".format(abs(r.net))) + " sats"
    val glyph = if (notSent) ShaArrow.ALERT
    else if (incoming) ShaArrow.IN else ShaArrow.OUT
    // The name tint is fg only for the generic title; notes and counterparty lines use pp.
    val nameTint = if (note.isNullOrBlank() && line == null) Sha.fg else pp
    val amountTint = if (notSent) Sha.faint
    else if (incoming) Sha.ok else Sha.hero
    val status = if (notSent) stringResource(R.string.activity_not_sent)
    else confLabel(r.confirmations)
    // The status tint is danger for failed sends, ppDim once confirmed, and warn for zero or
    // pending confirmations.
    val statusTint = if (notSent) Sha.danger
    else if ((r.confirmations ?: 0) > 0) Sha.ppDim else Sha.warn
    ShaActRow(
        glyph,
        accent,
        title,
        nameTint,
        meta,
        amount,
        amountTint,
        status,
        statusTint,
        notSent,
        onClick,
    )
}

/**
 * Strings longer than 16 characters become the first 8, an ellipsis and the last 6, so a
 * 64-character txid shrinks to 15 characters; shorter strings are returned unchanged.
 */
private fun shortTx(t: String) =
    if (t.length > 16) t.take(8) + "…" + t.takeLast(6) else t

/** Full-screen detail: header with close, amount + fiat, counterparty,
 * status, note field, copyable fields, block and explorer links. */
@Composable
private fun TxDetailSheet(
    row: ActRow,
    knownSent: Pair<String, String?>?,
    payerName: String?,
    note: String,
    onSaveNote: (String) -> Unit,
    onViewBlock: (() -> Unit)?,
    blockLoading: Boolean,
    blockNote: String?,
    onDismiss: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current
    val incoming = row.net >= 0
    val pp = Sha.pp
    // Same rule as the list: confirmed means at least one confirmation, not the row's confirmed
    // flag.
    val confirmed = (row.confirmations ?: 0) > 0
    FullScreenSheet(onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                WalletArrow(incoming, pp, 16.dp, false)
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(
                        if (incoming) R.string.activity_detail_received else R.string.activity_detail_sent
                    ),
                    color = pp, letterSpacing = 2.sp, style = Sha.mono(15f),
                )
                Spacer(Modifier.weight(1f))
                Text("✕", modifier = Modifier.clickableNoRipple { onDismiss() },
                    color = Sha.ppDim, style = Sha.mono(22f, FontWeight.ExtraBold))
            }
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // A failed send shows its amount struck through.
                Text(
                    stringResource(
                        R.string.activity_amount_sats,
                        (if (incoming) "+" else "−") + HideAmounts.hide("%,d".format(abs(row.net))),
                    ),
                    color = pp,
                    textDecoration = if (row.notSent) TextDecoration.LineThrough else null,
                    style = Sha.mono(24f, FontWeight.ExtraBold),
                )
                // The fiat line appears only when BtcPrice.fiatLabel returns a value for the
                // absolute amount. The currency is collected so that a change of currency
                // recomposes the line.
                BtcPrice.fiatLabel(abs(row.net))?.let { fiat ->
                    val cur by BtcPrice.currency.collectAsState()
                    Text(stringResource(R.string.activity_fiat_now, HideAmounts.hide(fiat) + " $cur"),
                        color = Sha.ppDim, style = Sha.mono(10f))
                }
            }
            if (knownSent != null) {
                // The first element is the recipient, used for the identicon; the second is the
                // optional contact name, shown above the shortened recipient.
                val (nym, name) = knownSent
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Identicon(nym, 30)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(stringResource(R.string.activity_to, name ?: shortTx(nym)),
                            color = Sha.pp, maxLines = 1, style = Sha.mono(13f))
                        if (name != null) Text(shortTx(nym), color = Sha.ppDim, style = Sha.mono(9f))
                    }
                }
            } else if (incoming && payerName != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Identicon(payerName, 30)
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(R.string.activity_from, payerName),
                        color = Sha.pp, maxLines = 1, style = Sha.mono(13f))
                }
            }
            // A failed send shows the failure text in place of a confirmation status.
            if (row.notSent) {
                Text(stringResource(R.string.activity_not_sent), color = Sha.danger, style = Sha.mono(12f))
                Text(
                    stringResource(R.string.activity_not_sent_reason),
                    color = Sha.ppDim, style = Sha.mono(10f),
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(confLabel(row.confirmations), color = Sha.pp, style = Sha.mono(12f))
                    // The block height is shown only when the row is confirmed and its height is
                    // known.
                    if (confirmed && row.height != null) {
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.activity_in_block, row.height.toString()),
                            color = Sha.ppDim, style = Sha.mono(10f))
                    }
                }
            }
            row.timestamp?.let { ts ->
                Text(ago(ts), color = Sha.ppDim, style = Sha.mono(10f))
            }
            // local note, saved on every keystroke
            var noteDraft by remember(row.txid) { mutableStateOf(note) }
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(stringResource(R.string.activity_note_label), color = Sha.ppDim,
                    letterSpacing = 1.sp, style = Sha.mono(9f))
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .border(1.dp, Sha.pp.copy(alpha = 0.4f), Sha.shape)
                        .padding(10.dp),
                ) {
                    if (noteDraft.isEmpty()) {
                        Text(
                            stringResource(R.string.activity_note_placeholder),
                            color = Sha.ppDim, style = Sha.mono(12f),
                        )
                    }
                    // Input is cut to 80 characters before it is stored and saved, so longer
                    // pasted text is truncated. noteDraft is keyed on the txid, so each row starts
                    // from its own note.
                    BasicTextField(
                        value = noteDraft,
                        onValueChange = {
                            noteDraft = it.take(80)
                            onSaveNote(noteDraft)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = Sha.mono(12f).copy(color = Sha.pp),
                        singleLine = true,
                        cursorBrush = SolidColor(Sha.pp),
                    )
                }
            }
            // The recipient copy field appears only for sends that have a stored record.
            if (knownSent != null) {
                DetailField(stringResource(R.string.act_to), knownSent.first) {
                    clipboard.setText(AnnotatedString(knownSent.first)); Haptics.tap()
                }
            }
            // Shows the wallet's own address, with the wallet label appended to the field title.
            DetailField(
                stringResource(R.string.activity_detail_address) + " · " + row.label,
                row.address,
            ) {
                clipboard.setText(AnnotatedString(row.address)); Haptics.tap()
            }
            DetailField(stringResource(R.string.activity_detail_txid), row.txid) {
                clipboard.setText(AnnotatedString(row.txid)); Haptics.tap()
            }
            // onViewBlock is null for rows without a confirmation. Failed sends show neither the
            // block button nor the hint that the transaction is not in a block yet.
            if (onViewBlock != null) {
                Text(
                    stringResource(
                        if (blockLoading) R.string.wallets_loading
                        else R.string.activity_detail_explorer
                    ),
                    modifier = Modifier.fillMaxWidth()
                        .border(1.dp, Sha.pp, Sha.shape).clickableNoRipple {
                            // ignored while a block lookup is in flight
                            if (!blockLoading) {
                                Haptics.tap()
                                onViewBlock()
                            }
                        }.padding(vertical = 10.dp),
                    color = Sha.pp, textAlign = TextAlign.Center, style = Sha.mono(12f),
                )
                // Message passed back through the lookup's note setter, shown under the button.
                blockNote?.let { msg ->
                    Text(msg, modifier = Modifier.fillMaxWidth(), color = Sha.pp,
                        textAlign = TextAlign.Center, style = Sha.mono(9f))
                }
            } else if (!row.notSent) {
                Text(stringResource(R.string.wallets_not_in_block_yet),
                    color = Sha.ppDim, style = Sha.mono(10f))
            }
            // The explorer link is hidden for failed sends.
            if (!row.notSent) {
                Text(
                    stringResource(R.string.wiz_view_explorer),
                    modifier = Modifier.fillMaxWidth()
                        .border(1.dp, Sha.pp.copy(alpha = 0.5f), Sha.shape)
                        .clickableNoRipple {
                            // runCatching swallows the failure when the link cannot be opened,
                            // leaving the sheet as it is.
                            runCatching { uriHandler.openUri("https://mempool.space/tx/${row.txid}") }
                        }
                        .padding(vertical = 10.dp),
                    color = Sha.pp, letterSpacing = 1.sp, textAlign = TextAlign.Center,
                    style = Sha.mono(11f),
                )
            }
        }
    }
}

/**
 * Labelled value box. Tapping anywhere in the box runs onCopy, and the value takes the remaining
 * width so the copy glyph stays at the right edge.
 */
@Composable
private fun DetailField(label: String, value: String, onCopy: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, color = Sha.ppDim, letterSpacing = 1.sp, style = Sha.mono(9f))
        Spacer(Modifier.height(2.dp))
        Row(
            modifier = Modifier.fillMaxWidth()
                .border(1.dp, Sha.pp.copy(alpha = 0.4f), Sha.shape)
                .clickableNoRipple(onCopy).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(value, modifier = Modifier.weight(1f), color = Sha.pp,
                style = Sha.mono(11f))
            Spacer(Modifier.width(8.dp))
            CopyGlyph(Sha.pp, 12.dp)
        }
    }
}

/**
 * Maps null to pending, 0 to zero-conf and any other count to the count string.
 */
@Composable
private fun confLabel(c: Int?): String = when {
    c == null -> stringResource(R.string.activity_pending)
    c == 0 -> stringResource(R.string.activity_zero_conf)
    else -> stringResource(R.string.activity_confs, c)
}

/** Relative age of a unix-seconds timestamp. */
@Composable
private fun ago(ts: Long): String {
    // Seconds since ts, measured by the device clock. A future timestamp gives a negative value
    // and falls into the just-now case.
    val s = System.currentTimeMillis() / 1000 - ts
    return when {
        s < 60 -> stringResource(R.string.activity_just_now)
        s < 3600 -> stringResource(R.string.activity_minutes_ago, s / 60)
        // Integer division floors: 5400 s is 90 minutes and is reported as 1 hour, while 86400 s
        // and above are reported as whole days.
        s < 86400 -> stringResource(R.string.activity_hours_ago, s / 3600)
        else -> stringResource(R.string.activity_days_ago, s / 86400)
    }
}

/** One activity row: `id` is txid + wallet id; `notSent` marks a failed send;
 * `sortHeight` is the block height (or, for a failed send, the tip when it failed). */
private const val RECENT_COUNT = 5

/** Unconfirmed (not failed) rows first, newest first; then by height and
 * timestamp, both descending. */
private val activityOrder = compareByDescending<ActRow> { !it.confirmed && !it.notSent }
    .thenByDescending { if (!it.confirmed && !it.notSent) it.timestamp ?: Long.MAX_VALUE else 0L }
    .thenByDescending { it.sortHeight ?: -1 }
    .thenByDescending { it.timestamp ?: 0L }
