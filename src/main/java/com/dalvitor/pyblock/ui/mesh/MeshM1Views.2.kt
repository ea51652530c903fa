package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.ui.screens.wallet.sheetBox
import com.dalvitor.pyblock.ui.screens.wallet.sheetBtn
import com.dalvitor.pyblock.ui.sha.Sha
import java.util.Locale

// Status sheet: current figures, queues, the organizer section, the radar entry
// and the new-identity button.
@Composable
fun MeshStatusSheet(onClose: () -> Unit) {
    val context = LocalContext.current;
    // Collecting each flow as state makes the sheet recompose whenever the mesh publishes new
    // values.
    val enabledState = Mesh.enabledState.collectAsState();
    val statusState = Mesh.statusSnapshot.collectAsState();
    val m4State = Mesh.m4.collectAsState();
    val bridgeState = Mesh.bridgeSwitch.collectAsState();
    // These flags are remembered only while the sheet is composed, so reopening the sheet starts
    // with every section closed.
    val organizerOpen = remember { mutableStateOf(false) };
    val reachOpen = remember { mutableStateOf(false) };
    val confirmOpen = remember { mutableStateOf(false) };

    // The reach screen and the confirm dialog are composed next to the sheet, not inside it, and
    // are shown only while their flag is set.
    if (isReachOpen(reachOpen)) { MeshReachScreen(onClose = { setReachOpen(reachOpen, false) }) }
    // The new-identity action receives the sheet's onClose and the confirm flag along with the
    // context.
    if (isConfirmOpen(confirmOpen)) { MeshNewIdentityConfirm(onClose = { setConfirmOpen(confirmOpen, false) }, onGo = { goNewIdentity(onClose, confirmOpen, context) }) }

    sheetBox(stringResource(R.string.m1u_status_title), Sha.pp, onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            MeshCard(stringResource(R.string.m1u_st_now)) { nowContent(this@Column, enabledState, statusState, m4State) }
            MeshCard(stringResource(R.string.m1u_st_queues)) {
                MeshKV(stringResource(R.string.m1u_st_relays), stringResource(R.string.m1u_st_relays_v, statusOf(statusState).relaysWaiting, kb(statusOf(statusState).relayBytes)))
                MeshKV(stringResource(R.string.m1u_st_outbox), statusOf(statusState).outbox.toString())
                MeshKV(stringResource(R.string.m1u_st_links), statusOf(statusState).links.toString())
                MeshKV(stringResource(R.string.m1u_st_rekeys), statusOf(statusState).rekeys.toString())
                LineText(stringResource(R.string.m2_status_carrying, statusOf(statusState).carrying, kb(statusOf(statusState).carryingBytes.toInt())), Sha.mono(9f), Sha.faint)
                LineText(stringResource(R.string.m2_status_picked, statusOf(statusState).pickedUp), Sha.mono(9f), Sha.faint)
                MeshKV(stringResource(R.string.m5_st_sent), m4Of(m4State).dmSent.toString())
                MeshKV(stringResource(R.string.m5_st_received), m4Of(m4State).dmReceived.toString())
                // Bridge post and fetch counters appear only while the bridge switch is on.
                if (bridgeOn(bridgeState)) {
                    MeshKV(stringResource(R.string.m4_st_posted), m4Of(m4State).posted.toString())
                    MeshKV(stringResource(R.string.m4_st_fetched), m4Of(m4State).fetched.toString())
                }
            }
            val organizerLabel = stringResource(R.string.m1u_organizer);
            MeshToggleLine(label = organizerLabel, checked = isOrganizerOpen(organizerOpen), onClick = { setOrganizerOpen(organizerOpen, !isOrganizerOpen(organizerOpen)) });
            if (isOrganizerOpen(organizerOpen)) {
                MeshCard(stringResource(R.string.m1u_organizer)) {
                    Text(text = stringResource(R.string.m1u_organizer_note), color = Sha.ppDim, style = Sha.mono(9f));
                    MeshKV(stringResource(R.string.m1u_org_heard), statusOf(statusState).heardToday.toString());
                    MeshKV(stringResource(R.string.m1u_org_direct), statusOf(statusState).direct.toString());
                    MeshKV(stringResource(R.string.m4_org_bridges), m4Of(m4State).bridges.toString());
                    // Sorting by hop count lists the rows in ascending order, so direct peers (0)
                    // come first and the order stays the same between snapshots.
                    statusOf(statusState).hops.toSortedMap().forEach { (hops, count) ->
                        val key = if (hops == 0) stringResource(R.string.mesh_reach_direct) else pluralStringResource(R.plurals.mesh_reach_hops, hops, hops);
                        MeshKV(key, count.toString())
                    }
                }
            }
            // This row is always unchecked. Tapping it opens the reach screen rather than toggling
            // any state.
            MeshToggleLine(label = stringResource(R.string.m1u_radar), checked = false, note = stringResource(R.string.m1u_radar_note), onClick = { setReachOpen(reachOpen, true) })
            Spacer(Modifier.height(8.dp));
            // The title is uppercased with the device's default locale.
            sheetBtn(stringResource(R.string.mesh_newid_title).uppercase(Locale.getDefault()), Sha.warn) { setConfirmOpen(confirmOpen, true) }
        }
    }
}
