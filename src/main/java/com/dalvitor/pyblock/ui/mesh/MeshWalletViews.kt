/*
 * Compose views for the mesh side of the wallet: the status card after a mesh-signed send, the
 * count of peers the mesh reaches, incoming mesh payments, a chain-tip hint, asking a nearby
 * verified contact for an address, the consent dialog on the phone being asked, and the button
 * that opens the pay-request sheet. Each view reads StateFlows from Mesh, MeshTxOutbox,
 * MeshTxRelay or MeshContacts through collectAsState, so it redraws whenever those flows change.
 * Most views return early and draw nothing when their data is absent or the mesh is disabled. The
 * address ask is a round trip: NearbyAddressAsk hands its pending-ask holder to askNearbyAddress,
 * the asked phone answers through MeshAddressAskHost, and the reply reaches the asker as an entry
 * in MeshTxRelay.answers, keyed by the pending key.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.data.mesh.MeshM0
import com.dalvitor.pyblock.data.mesh.MeshTxOutbox
import com.dalvitor.pyblock.data.mesh.MeshTxRelay
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Maps an outbox entry's state to its short status label; MeshSendStatus shows it only while the
 * payment is still on its way.
 */
@Composable
fun outboxStateText(e: MeshTxOutbox.Entry): String = when (e.state) {
    // A WAITING entry is labelled "too big" when MeshM0.fitsMesh rejects its size; the size passed
    // is the hex character count of the raw transaction, not its byte count.
    MeshTxOutbox.State.WAITING -> if (!MeshM0.fitsMesh(e.rawHex.length))
        stringResource(R.string.ms_state_too_big)
    else stringResource(R.string.ms_state_waiting)
    // Once a peer has acknowledged the entry, that peer's name is shown; until then the label
    // shows the number of carriers.
    MeshTxOutbox.State.HANDED_TO_MESH ->
        e.ackPeer?.let { stringResource(R.string.ma_has_it, Mesh.nameOf(it)) }
            ?: stringResource(R.string.ms_state_handed, e.carriers)
    MeshTxOutbox.State.BROADCAST -> stringResource(R.string.ms_state_broadcast)
    MeshTxOutbox.State.REJECTED -> stringResource(R.string.ms_state_rejected)
}

/**
 * Post-send status for a mesh-signed payment. Live state via [MeshTxOutbox].
 */
@Composable
fun MeshSendStatus(txid: String) {
    val entries by MeshTxOutbox.entries.collectAsState()
    // Matches the txid without regard to case. The card draws nothing until the outbox holds an
    // entry for this txid.
    val e = entries.firstOrNull { it.txid.equals(txid, ignoreCase = true) } ?: return
    // Three states: sent straight onto the mesh (and not rejected), broadcast,
    // or signed and still on its way.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Sha.warn.copy(alpha = 0.5f), Sha.shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when {
            // A direct mesh broadcast takes precedence over the BROADCAST state. A rejected entry
            // falls through to the last branch instead, even if meshBroadcast is true. For
            // example, meshBroadcast = true with state REJECTED shows the "signed" title with the
            // rejected label.
            e.meshBroadcast && e.state != MeshTxOutbox.State.REJECTED -> {
                LineText(stringResource(R.string.ma_sent_nearby_title),
                    Sha.mono(13f, FontWeight.ExtraBold), Sha.ok)
                // Names the acknowledging peer when there is one; otherwise a generic "a phone
                // nearby" phrase fills the body text.
                val relay = e.ackPeer?.let(Mesh::nameOf) ?: stringResource(R.string.ma_a_phone_nearby)
                Text(text = stringResource(R.string.ma_sent_nearby_body, relay),
                    color = Sha.fg, style = Sha.mono(10f, FontWeight.Bold))
                Text(text = stringResource(R.string.ma_confirms_later),
                    color = Sha.faint, style = Sha.mono(9f))
            }
            // Reached only when the entry was not broadcast straight onto the mesh, or was
            // broadcast that way and later rejected.
            e.state == MeshTxOutbox.State.BROADCAST -> {
                LineText(stringResource(R.string.ma_sent_title),
                    Sha.mono(13f, FontWeight.ExtraBold), Sha.ok)
                Text(text = stringResource(R.string.ma_sent_body),
                    color = Sha.fg, style = Sha.mono(10f))
            }
            else -> {
                LineText(stringResource(R.string.ms_signed_title),
                    Sha.mono(13f, FontWeight.ExtraBold), Sha.hero)
                Text(text = stringResource(R.string.ms_signed_body),
                    color = Sha.fg, style = Sha.mono(10f))
                // Covers every other case (waiting, handed to the mesh, or rejected), so the
                // per-state label from outboxStateText is added.
                Text(text = outboxStateText(e),
                    color = Sha.warn, style = Sha.mono(9f, FontWeight.Bold))
            }
        }
        // Reachability + fee posture.
        MeshReachLine()
        // The fee note depends on whether the transaction was signed with RBF.
        Text(
            text = stringResource(
                if (e.rbf) R.string.mesh_fee_note_rbf else R.string.mesh_fee_note
            ),
            color = Sha.faint,
            style = Sha.mono(9f),
        )
        Text(text = stringResource(R.string.ms_no_cancel),
            color = Sha.faint, style = Sha.mono(9f))
        MeshJourneyButton(txid)
    }
}

/**
 * "Reaching the mesh now: N phones nearby". Counts only [Mesh.controlPeers], and only
 * while the mesh is enabled and running.
 */
@Composable
fun MeshReachLine() {
    val peers by Mesh.peers.collectAsState()
    // The count is forced to 0 when the mesh is disabled or not running. Inside remember(peers),
    // controlPeers() is counted again only when the peers list changes.
    val n = if (!Mesh.enabled || !Mesh.running) 0 else remember(peers) { Mesh.controlPeers().size }
    // Disabled shows the "off" text. A mesh that is enabled but not running gets n = 0, so it
    // shows the "none" text.
    val text = when {
        !Mesh.enabled -> stringResource(R.string.ms_reach_off)
        n == 0 -> stringResource(R.string.ms_reach_none)
        n == 1 -> stringResource(R.string.ms_reach_one)
        else -> stringResource(R.string.ms_reach_many, n)
    }
    Text(text = text,
        modifier = Modifier.fillMaxWidth(),
        color = if (n > 0) Sha.ok else Sha.faint,
        style = Sha.mono(8f))
}

/**
 * Incoming mesh payments you are RECEIVING, shown on the wallet screen. Only pending,
 * vouched rows that pay this wallet surface.
 */
@Composable
fun MeshIncomingCard() {
    val carried by MeshTxRelay.carried.collectAsState()
    // Keeps only rows that are pending, vouched and pay this wallet something. For example, a
    // pending, vouched row with toUs = 0, carried on behalf of others, is left out.
    val rows = carried.filter { it.pending && it.toUs > 0 && it.vouched }
    if (rows.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Sha.warn.copy(alpha = 0.5f), Sha.shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        LineText(stringResource(R.string.ms_incoming_title),
            Sha.mono(9f, FontWeight.ExtraBold), Sha.warn, letterSpacing = 2.sp)
        for (it in rows) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    LineText(stringResource(R.string.wal_mesh_from, Mesh.nameOf(it.from)),
                        Sha.mono(10f, FontWeight.ExtraBold), Sha.fg)
                    LineText(stringResource(R.string.ms_incoming_row),
                        Sha.mono(8f), Sha.warn)
                }
                // The amount is this wallet's share (toUs), formatted by MeshWalletText.sats with
                // a leading plus sign.
                LineText("+" + MeshWalletText.sats(it.toUs),
                    Sha.mono(11f, FontWeight.ExtraBold), Sha.warn)
            }
        }
        Text(text = stringResource(R.string.ms_req_paid_note),
            color = Sha.faint, style = Sha.mono(8f))
    }
}

/**
 * Chain-tip hint from the mesh on the wallet screen. Renders nothing unless a hint
 * actually exists.
 */
@Composable
fun MeshWalletHintLine() {
    val m4 by Mesh.m4.collectAsState()
    // m4 is collected so that the line redraws when the hint height changes. The hint itself comes
    // from Mesh.chainHint(), which can still return null.
    if (m4.hintHeight == null) return
    val hint = Mesh.chainHint() ?: return
    val (height, behind) = hint
    MeshChainHintLines(height, behind, true)
}

/**
 * Push-button answer to "I need to SEND but have no address yet": ask a nearby peer for
 * an address. Only peers you verified can be asked.
 */
@Composable
fun NearbyAddressAsk(onAddress: (String) -> Unit) {
    // Returning before the remember calls means that switching the mesh off discards any pending
    // ask and the last sender's name.
    if (!Mesh.enabled) return
    val scope = rememberCoroutineScope()
    val peers by Mesh.peers.collectAsState()
    val verified by MeshContacts.verifiedPeers.collectAsState()
    val answers by MeshTxRelay.answers.collectAsState()
    // The pending ask: the answer key and the name shown while waiting.
    val asking = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Who the last delivered address came from.
    val from = remember { mutableStateOf<String?>(null) }

    // Once the answer to the pending ask arrives, consume it and hand the address on.
    LaunchedEffect(answers, asking.value) {
        // The effect reruns whenever the answers map or the pending ask changes. It does nothing
        // unless an ask is pending and its key is already present in answers.
        val pending = asking.value ?: return@LaunchedEffect
        val answer = answers[pending.first] ?: return@LaunchedEffect
        // Only the second element of the answer pair is used, as the address.
        val address = answer.second
        // The answer is consumed from the relay before the ask is cleared. Clearing the ask
        // removes the "asking…" line and brings back the contact list.
        MeshTxRelay.consumeAnswer(pending.first)
        from.value = pending.second
        asking.value = null
        onAddress(address)
    }

    // Blocked peers are never listed. The "address from" line below is still shown even when no
    // eligible peer remains.
    val eligible = peers.filterNot { Mesh.isBlockedPeer(it.peerID) }
    from.value?.let { name ->
        LineText(
            stringResource(R.string.ms_addr_from, "✓ $name"),
            Sha.mono(9f, FontWeight.ExtraBold), Sha.ok,
        )
    }
    if (eligible.isEmpty()) return
    Spacer(Modifier.height(10.dp))
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Sha.line, Sha.shape)
            .padding(12.dp),
    ) {
        LineText(stringResource(R.string.ms_ask_nearby),
            Sha.mono(10f, FontWeight.ExtraBold), Sha.ppDim, letterSpacing = 1.sp)
        Spacer(Modifier.height(8.dp))
        val pending = asking.value
        if (pending != null) {
            LineText(stringResource(R.string.ms_asking, pending.second),
                Sha.mono(9f), Sha.warn)
        } else {
            // Verified contacts first; only they can be asked.
            eligible.sortedBy { it.peerID !in verified }.take(6).forEach { peer ->
                val contact = verified[peer.peerID]
                // Only rows for verified contacts are tappable. Unverified peers are listed with a
                // "verify first" note and no click handler.
                if (contact != null) {
                    LineText(
                        "✓ ${contact.name}",
                        Sha.mono(11f, FontWeight.ExtraBold),
                        Sha.ok,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp)
                            .clickableNoRipple {
                                Haptics.tap()
                                // The ask runs on the IO dispatcher, away from the main thread,
                                // and is handed the asking holder, which the effect above reads.
                                scope.launch(Dispatchers.IO) {
                                    askNearbyAddress(peer, contact, asking)
                                }
                            },
                    )
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LineText("○ ${peer.nickname}", Sha.mono(11f, FontWeight.ExtraBold),
                            Sha.faint, Modifier.weight(1f))
                        LineText(stringResource(R.string.mv_verify_first),
                            Sha.mono(8f), Sha.faint)
                    }
                }
            }
            // No verified contacts yet: say why nobody can be asked.
            if (verified.isEmpty()) {
                LineText(stringResource(R.string.mv_ask_contacts_only),
                    Sha.mono(8f), Sha.warn)
            }
        }
    }
}

/** The consent prompt on the phone being asked. */
@Composable
fun MeshAddressAskHost() {
    val context = LocalContext.current
    val asks by MeshTxRelay.asks.collectAsState()
    // Only the first queued ask is shown. The dialog disappears once the asks list is empty.
    val req = asks.firstOrNull() ?: return
    val scope = rememberCoroutineScope()
    // Dismissing the dialog, for example with back or an outside tap, counts as declining this
    // request.
    Dialog(onDismissRequest = { MeshTxRelay.decline(req) }) {
        Column(
            modifier = Modifier
                .background(Sha.ink, Sha.shape)
                .border(1.dp, Sha.line, Sha.shape)
                .padding(20.dp),
        ) {
            Text(text = stringResource(R.string.ms_ask_title, "✓ ${req.nickname}"),
                color = Sha.hero, style = Sha.mono(13f, FontWeight.ExtraBold))
            Spacer(Modifier.height(8.dp))
            Text(text = stringResource(R.string.ms_ask_body),
                color = Sha.fg, style = Sha.mono(10f))
            Spacer(Modifier.height(16.dp))
            LineText(stringResource(R.string.ms_share), Sha.mono(13f, FontWeight.ExtraBold),
                Sha.bg,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Sha.pp, Sha.shape)
                    .padding(vertical = 12.dp)
                    .clickableNoRipple {
                        // Sharing runs on the IO dispatcher, using the context captured from
                        // LocalContext during composition.
                        scope.launch(Dispatchers.IO) {
                            shareMeshAddress(context, req)
                        }
                    },
                align = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // Declining is an explicit button here, and it calls the same MeshTxRelay.decline as
            // dismissing the dialog.
            LineText(stringResource(R.string.ms_decline),
                Sha.mono(12f, FontWeight.ExtraBold), Sha.ppDim,
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Sha.line, Sha.shape)
                    .padding(vertical = 12.dp)
                    .clickableNoRipple { MeshTxRelay.decline(req) },
                align = TextAlign.Center,
            )
        }
    }
}

/**
 * Button that opens the sheet for requesting a payment on the mesh.
 */
@Composable
fun MeshRequestNearbyButton() {
    if (!Mesh.enabled) return
    val open = remember { mutableStateOf(false) }
    // The sheet is composed only while open is true. Its close callback resets the flag, which
    // removes the sheet on the next recomposition.
    if (open.value) MeshPayRequestSheet { open.value = false }
    LineText(
        stringResource(R.string.ms_req_open),
        Sha.mono(11f, FontWeight.ExtraBold),
        Sha.pp,
        letterSpacing = 1.sp,
        align = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Sha.pp.copy(alpha = 0.6f), Sha.shape)
            .clickableNoRipple(stringResource(R.string.ms_req_open)) {
                // Because clickableNoRipple comes before padding in the modifier chain, the tap
                // area includes the vertical padding.
                Haptics.tap(); open.value = true
            }
            .padding(vertical = 13.dp),
    )
}
