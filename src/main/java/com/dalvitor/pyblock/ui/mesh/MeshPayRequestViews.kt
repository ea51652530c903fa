/*
 * Renders the user's own outgoing mesh payment request and the requests heard from nearby peers.
 * MeshPayRequestSheet shows a form when MeshPayRequests.mine is null. The form collects an amount
 * in sats or BTC, a memo and an expiry, and hands them to sendPayRequest on the IO dispatcher.
 * Once mine holds a request, the same sheet shows that request's phase, a countdown, and cancel or
 * close controls. NearbyPayRequests lists heard requests that are unexpired and come from a
 * verified contact whose fingerprint still matches, and passes a tapped one to onPick. Both keep a
 * nowSec clock that a LaunchedEffect loop advances once a second only while there is something to
 * count down, and both format the remaining time through formatMinutesSeconds.
 */
package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.data.mesh.MeshM1Ux
import com.dalvitor.pyblock.data.mesh.MeshPayRequests
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.wallet.sheetBox
import com.dalvitor.pyblock.ui.screens.wallet.sheetBtn
import com.dalvitor.pyblock.ui.sha.Sha

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** mm:ss countdown to the request's expiry; non-positive values show 0:00. */
private fun formatMinutesSeconds(sec: Long): String =
    if (sec <= 0) "0:00" else "%d:%02d".format(sec / 60, sec % 60)

/**
 * Whether mine is null decides which half is drawn. Because mine is collected as state, the sheet
 * switches to the status view by itself when a sent request appears, and back to the form when it
 * is cancelled or cleared.
 */
@Composable
fun MeshPayRequestSheet(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val mine by MeshPayRequests.mine.collectAsState()
    val peers by Mesh.peers.collectAsState()
    // Raw text as typed. It is read as sats or BTC depending on inSats, and MeshM1Ux.amountSats
    // turns it into a sat count.
    var amount by remember { mutableStateOf("") }
    var inSats by remember { mutableStateOf(true) }
    // Defaults to 15 minutes. It is replaced by whichever MeshM1Ux.EXPIRY_MINUTES chip is tapped,
    // and compared against those values as Int.
    var expiryMin by remember { mutableStateOf(15) }
    val memoState = remember { mutableStateOf("") }
    var memo by memoState
    // Set true before the send coroutine starts and reset only by the callback handed to
    // sendPayRequest. While it is true the send button is disabled.
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState

    // Tick once a second so the countdown + expiry track wall-clock time.
    var nowSec by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on the request id, so a new request restarts the loop. When mine becomes null the key
    // changes, the old loop is cancelled, and the while check ends the new one at once.
    LaunchedEffect(mine?.id) {
        while (mine != null) {
            delay(1_000)
            nowSec = System.currentTimeMillis() / 1000
        }
    }

    sheetBox(stringResource(R.string.ms_req_open), Sha.pp, onClose) {
        val req = mine
        if (req == null) {
            // ── Creating a request.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.ms_req_amount),
                    Modifier.weight(1f),
                    color = Sha.ppDim,
                    style = Sha.mono(9f, FontWeight.ExtraBold)
                )
                // Two toggle chips: true pairs with the localized sats label and false with "BTC".
                // The selected chip is filled and the other is outlined.
                for ((sats, lbl) in listOf(true to stringResource(R.string.m1u_unit_sats), false to "BTC")) {
                    LineText(
                        lbl,
                        Sha.mono(10f, FontWeight.ExtraBold),
                        if (inSats == sats) Sha.bg else Sha.pp,
                        Modifier.padding(start = 6.dp).heightIn(min = 40.dp)
                            .then(
                                if (inSats == sats) Modifier.background(Sha.pp, Sha.shape)
                                else Modifier.border(1.dp, Sha.pp.copy(alpha = 0.5f), Sha.shape)
                            )
                            .clickableNoRipple(lbl, inSats == sats) {
                            // Tapping the already selected unit does nothing. Otherwise the text
                            // is parsed in the old unit, and the result is rewritten in the new
                            // unit. For example, if amountSats gives 150000, the field shows
                            // "150000" in sats or btcShown(150000) in BTC. A result of zero or
                            // below clears the field.
                            if (inSats != sats) {
                                val s = MeshM1Ux.amountSats(amount, inSats)
                                inSats = sats
                                amount = when {
                                    s <= 0 -> ""
                                    sats -> s.toString()
                                    else -> btcShown(s)
                                }
                            }
                        }.padding(horizontal = 12.dp, vertical = 10.dp)
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            BasicTextField(
                value = amount,
                onValueChange = { v ->
                    amount = v.filter { it.isDigit() || (!inSats && (it == '.' || it == ',')) }
                },
                modifier = Modifier.fillMaxWidth().border(1.dp, Sha.line, Sha.shape).padding(12.dp),
                textStyle = Sha.mono(16f).copy(color = Sha.fg),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (inSats) KeyboardType.Number else KeyboardType.Decimal
                ),
                cursorBrush = SolidColor(Sha.pp)
            )
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.ms_req_memo),
                color = Sha.ppDim,
                style = Sha.mono(9f, FontWeight.ExtraBold)
            )
            Spacer(Modifier.height(4.dp))
            BasicTextField(
                value = memo,
                onValueChange = { memo = it.take(80) },
                modifier = Modifier.fillMaxWidth().border(1.dp, Sha.line, Sha.shape).padding(12.dp),
                textStyle = Sha.mono(12f).copy(color = Sha.fg),
                singleLine = true,
                cursorBrush = SolidColor(Sha.pp)
            )
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.m1u_expiry),
                color = Sha.ppDim,
                style = Sha.mono(9f, FontWeight.ExtraBold)
            )
            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (m in MeshM1Ux.EXPIRY_MINUTES) {
                    val minutes = m.toInt()
                    val lbl = stringResource(R.string.m1u_minutes, minutes)
                    LineText(
                        lbl,
                        Sha.mono(10f, FontWeight.ExtraBold),
                        if (expiryMin == minutes) Sha.bg else Sha.pp,
                        Modifier.heightIn(min = 44.dp).then(
                            if (expiryMin == minutes) Modifier.background(Sha.pp, Sha.shape)
                            else Modifier.border(1.dp, Sha.pp.copy(alpha = 0.5f), Sha.shape)
                        ).clickableNoRipple(lbl, expiryMin == minutes) { expiryMin = minutes }.padding(horizontal = 10.dp, vertical = 12.dp)
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // Recomputed on every recomposition. A positive value both shows the conversion
            // preview and enables the send button.
            val sats = MeshM1Ux.amountSats(amount, inSats)
            if (sats > 0) {
                // The preview shows the other unit: BTC when typing sats, or a grouped sat count
                // when typing BTC, where "%,d" turns 150000 into "150,000" in a comma-grouping
                // locale.
                Text(
                    if (inSats) "${btcShown(sats)} BTC"
                    else stringResource(R.string.blk_sats_2, "%,d".format(sats)),
                    color = Sha.faint,
                    style = Sha.mono(9f)
                )
            }
            sheetBtn(
                stringResource(R.string.ms_req_go), Sha.pp,
                enabled = sats > 0 && !sending
            ) {
                // Repeats the enabled condition, so a second tap that arrives before the disabled
                // state is recomposed still cannot launch a second send.
                if (sats > 0 && !sending) {
                    sending = true
                    // The expiry is computed from the chosen minutes at tap time, before switching
                    // to the IO dispatcher.
                    val expiry = MeshM1Ux.expirySec(expiryMin)
                    scope.launch(Dispatchers.IO) {
                        meshPayRequestSheetOpen(ctx, sats, expiry, memoState, sendingState)
                    }
                }
            }
        } else {
            // ── A request is open — show its state (waiting / paid / broadcast).
            Text(
                "${btcShown(req.amt)} BTC",
                color = Sha.pp,
                style = Sha.mono(24f, FontWeight.ExtraBold)
            )
            if (req.memo.isNotBlank()) Text(req.memo, color = Sha.fg, style = Sha.mono(10f))
            Spacer(Modifier.height(10.dp))
            // WAITING and PAID both use the warning colour. Only BROADCAST uses the ok colour.
            val (statusText, statusColor) = when (req.phase) {
                MeshPayRequests.Phase.WAITING -> stringResource(R.string.ms_req_waiting) to Sha.warn
                MeshPayRequests.Phase.PAID -> stringResource(R.string.ms_req_paid) to Sha.warn
                MeshPayRequests.Phase.BROADCAST -> stringResource(R.string.ms_req_broadcast) to Sha.ok
            }
            Text(statusText, color = statusColor, style = Sha.mono(11f, FontWeight.ExtraBold))
            if (req.phase == MeshPayRequests.Phase.PAID) {
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.ms_req_paid_note), color = Sha.fg, style = Sha.mono(9f))
            }
            if (req.phase == MeshPayRequests.Phase.WAITING) {
                Spacer(Modifier.height(6.dp))
                // Remaining seconds are req.exp minus nowSec. For example, 125 becomes "2:05", and
                // anything at or past expiry shows "0:00".
                Text(
                    stringResource(R.string.ms_req_expires, formatMinutesSeconds(req.exp - nowSec)),
                    color = Sha.faint,
                    style = Sha.mono(9f)
                )
                val verified by MeshContacts.verifiedPeers.collectAsState()
                // Messages are checked in order. First, no unblocked peer in range. Next, no
                // verified contacts at all. Otherwise, how many peers the request was announced
                // to.
                val sendable = peers.any { !Mesh.isBlockedPeer(it.peerID) }
                when {
                    !sendable -> Text(stringResource(R.string.ms_req_no_peers), color = Sha.faint, style = Sha.mono(9f))
                    verified.isEmpty() -> Text(stringResource(R.string.mv_why), color = Sha.warn, style = Sha.mono(9f))
                    else -> Text(
                        stringResource(R.string.ms_req_heard_by, req.announcedTo.size),
                        color = Sha.ppDim,
                        style = Sha.mono(9f)
                    )
                }
                Spacer(Modifier.height(14.dp))
                // Cancel is offered only while waiting. PAID and BROADCAST requests get only a
                // close button.
                sheetBtn(stringResource(R.string.ms_req_cancel), Sha.danger) { MeshPayRequests.cancel() }
            } else {
                Spacer(Modifier.height(14.dp))
                sheetBtn(stringResource(R.string.blk_close), Sha.pp, enabled = true) { onClose() }
            }
        }
    }
}

/**
 * onClose is optional and is forwarded only to MeshHiddenPayRequestsNote. onPick receives the
 * tapped heard request unchanged.
 */
@Composable
fun NearbyPayRequests(onClose: (() -> Unit)? = null, onPick: (MeshPayRequests.Heard) -> Unit) {
    val heard by MeshPayRequests.heard.collectAsState()
    val hidden by MeshPayRequests.hidden.collectAsState()
    val verified by MeshContacts.verifiedPeers.collectAsState()
    // Tick the clock while there are heard or hidden requests, so "expires in m:ss" counts down.
    var nowSec by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on both list sizes, so the loop starts again when a list grows from empty. It stops
    // once both lists are empty.
    LaunchedEffect(heard.size, hidden.size) {
        while (heard.isNotEmpty() || hidden.isNotEmpty()) {
            delay(1_000)
            nowSec = System.currentTimeMillis() / 1000
        }
    }

    // Only live (`exp > now`) requests from a verified, unchanged contact are shown here.
    val live = heard.filter {
        // The sending peer must still be in verifiedPeers. Its current fingerprint must also equal
        // the one stored with the heard request's contact, so a re-keyed or unverified sender's
        // request disappears without being deleted from heard.
        it.req.exp > nowSec && verified[it.peer]?.fingerprint == it.contact.fingerprint
    }
    // Drawn before the early return, so the hidden-requests note shows even when no live request
    // remains.
    MeshHiddenPayRequestsNote(nowSec, onClose)
    if (live.isEmpty()) return

    Column(
        modifier = Modifier.fillMaxWidth()
            .border(1.dp, Sha.ok.copy(alpha = 0.5f), Sha.shape).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        LineText(
            stringResource(R.string.ms_req_nearby),
            Sha.mono(9f, FontWeight.ExtraBold), Sha.ok, Modifier, 2.sp
        )
        for (h in live) {
            Row(
                modifier = Modifier.fillMaxWidth().clickableNoRipple { onPick(h) }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    LineText(
                        stringResource(
                            R.string.ms_req_from, "✓ ${h.contact.name}", btcShown(h.req.amt)
                        ),
                        Sha.mono(11f, FontWeight.ExtraBold), Sha.fg
                    )
                    if (h.req.memo.isNotBlank()) LineText(h.req.memo, Sha.mono(9f), Sha.ppDim)
                }
                Spacer(Modifier.width(8.dp))
                // Per-row countdown that uses the same nowSec tick, so all rows update together
                // and each row leaves the list once its exp is no longer above nowSec.
                LineText(
                    formatMinutesSeconds(h.req.exp - nowSec),
                    Sha.mono(9f), Sha.faint
                )
                LineText("  ›", Sha.mono(12f), Sha.pp)
            }
        }
    }
}
