package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.data.mesh.MeshM1Ux
import com.dalvitor.pyblock.data.mesh.MeshTxOutbox
import com.dalvitor.pyblock.data.mesh.MeshTxRelay
import com.dalvitor.pyblock.data.wallet.WalletSyncManager
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.screens.wallet.sheetBox
import com.dalvitor.pyblock.ui.sha.Sha

/** Confirmation sheet shown before creating a new mesh identity. */
@Composable
fun MeshNewIdentityConfirm(onClose: () -> Unit, onGo: () -> Unit) {
    sheetBox(stringResource(R.string.mesh_newid_title), Sha.warn, onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.mesh_newid_confirm), color = Sha.fg, style = Sha.mono(10f, FontWeight.ExtraBold))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                GButton(stringResource(R.string.mesh_history_cancel), Sha.ppDim, Modifier.weight(1f), onClick = { onClose() })
                // Only the confirming button gives haptic feedback, while cancel just closes.
                GButton(stringResource(R.string.mesh_newid_go), Sha.warn, Modifier.weight(1f), true, onClick = { Haptics.tap(); onGo() })
            }
        }
    }
}

/**
 * The transmission journey of one tx, assembled from the outbox (carriers / BROADCAST / REJECTED)
 * + the relay tracker (hops / publish / receipt) + a live node check for the confirmation leg.
 */
@Composable
fun MeshTxJourneySheet(txid: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val entries by MeshTxOutbox.entries.collectAsState()
    val journeys by MeshTxRelay.journeys.collectAsState()
    // Confirmation height from the first wallet node that reports the tx as confirmed.
    val liveTip = remember(entries, journeys) {
        // Recomputed only when the outbox or relay flows emit, because the node query is not
        // observed itself. The first node reporting the tx as confirmed supplies the height, and
        // it is stored under the lowercased txid.
        WalletSyncManager.nodesForAllWallets(ctx).firstNotNullOfOrNull { (_, n) ->
            n.confStatus(txid)?.takeIf { it.confirmed }?.height
        }?.let { mapOf(txid.lowercase() to it) } ?: emptyMap()
    }
    val contacts by MeshContacts.verifiedPeers.collectAsState()
    // Outbox entries match the txid case-insensitively, and the first match wins.
    val box = entries.firstOrNull { it.txid.equals(txid, ignoreCase = true) }
    // Relay journeys are looked up by lowercased txid first, then by the txid exactly as passed.
    val trk = journeys[txid.lowercase()] ?: journeys[txid]
    val tip = liveTip[txid.lowercase()] ?: liveTip[txid]
    // A tx with no outbox entry counts as already broadcast over the internet, with zero carriers
    // and no mesh broadcast.
    val journey = MeshM1Ux.journey(
        carriers = box?.carriers ?: 0,
        meshBroadcast = box?.meshBroadcast == true,
        hops = trk?.hops,
        relayPublished = trk?.published == true,
        internetBroadcast = box == null || box.state == MeshTxOutbox.State.BROADCAST,
        daemonTip = tip?.toLong(),
        daemonRejected = box?.state == MeshTxOutbox.State.REJECTED,
        receiptTxid = trk?.receipt,
        receiptHeight = trk?.receiptHeight,
    )
    sheetBox(stringResource(R.string.m1u_journey_title), Sha.pp, onClose) {
        journeyBody(journey, txid, trk, contacts)
    }
}
