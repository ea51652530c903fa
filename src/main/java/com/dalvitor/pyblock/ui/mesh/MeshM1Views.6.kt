package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.data.mesh.MeshM1Ux
import com.dalvitor.pyblock.data.mesh.MeshReach
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.wallet.sheetBox
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Label for one journey step; a missing count falls back to the step's "none"/"unknown"/"unconfirmed" text.
 */
@Composable
private fun stepText(step: MeshM1Ux.Step): String = when (step.kind) {
    MeshM1Ux.StepKind.SIGNED -> stringResource(R.string.m1u_step_signed)
    // The count is both the plural quantity and the format argument; a null count falls back to
    // the "none" text.
    MeshM1Ux.StepKind.HANDED -> step.count?.toInt()?.let { pluralStringResource(R.plurals.m1u_step_handed, it, it) }
        ?: stringResource(R.string.m1u_step_handed_none)
    MeshM1Ux.StepKind.HOPS -> step.count?.toInt()?.let { pluralStringResource(R.plurals.m1u_step_hops, it, it) }
        ?: stringResource(R.string.m1u_step_hops_unknown)
    MeshM1Ux.StepKind.PUBLISHED -> stringResource(R.string.m1u_step_published)
    MeshM1Ux.StepKind.NODE_SEEN -> stringResource(R.string.m1u_step_node)
    MeshM1Ux.StepKind.CONFIRMED -> step.count?.let { stringResource(R.string.m1u_step_confirmed, it) }
        ?: stringResource(R.string.m1u_step_unconfirmed)
}

/**
 * Tap target that opens [MeshTxJourneySheet] for [txid].
 */
@Composable
fun MeshJourneyButton(txid: String) {
    var open by remember { mutableStateOf(false) }
    if (open) {
        MeshTxJourneySheet(txid, { open = false })
    }
    LineText(
        stringResource(R.string.m1u_journey_open),
        style = Sha.mono(10f, FontWeight.ExtraBold), color = Sha.pp, letterSpacing = 1.sp,
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clickableNoRipple(stringResource(R.string.m1u_journey_title)) { Haptics.tap(); open = true }
            .padding(vertical = 12.dp),
    )
}

/**
 * People sheet: peers grouped by [MeshM1Ux.sections], with a verify picker whose picked peer
 * is handed to [onOpen].
 */
@Composable
fun MeshPeopleSheet(onClose: () -> Unit, onOpen: (String) -> Unit) {
    val peers by Mesh.peers.collectAsState()
    val reach by MeshReach.info.collectAsState()
    val unread by Mesh.unread.collectAsState()
    val threads by Mesh.threads.collectAsState()
    val verified by MeshContacts.verifiedPeers.collectAsState()
    // First-seen tick per peer, seeded once with the current time plus an insertion offset.
    val seedTick = remember { HashMap<String, Long>() }
    val nowTick = System.currentTimeMillis()
    // Only peers not yet in the map get a tick, and the offset is the map size before insertion,
    // so peers first seen together stay distinct and in list order: three new peers at now 1000
    // into an empty map get 1000, 1001, 1002.
    for (peer in peers) seedTick.putIfAbsent(peer.peerID, seedTick.size + nowTick)

    // Duplicate peer IDs collapse to the last row for that ID.
    val rowsById = reachRows(peers, reach, nowTick).associateBy { it.peer.peerID }
    val people = rowsById.values.map { r ->
        MeshM1Ux.Person(r.peer.peerID, r.direct, r.hops, r.rssi)
    }
    // Remembered so the same function reference is passed to sections on every recomposition.
    val isBlocked = remember(Mesh) { Mesh::isBlockedPeer }
    val sections = MeshM1Ux.sections(people, verified.keys, seedTick, threads.keys, isBlocked)

    val verifyPickOpen = remember { mutableStateOf(false) }
    if (verifyPickOpen.value) {
        MeshVerifyPickSheet(
            onClose = { verifyPickOpen.value = false },
            onPicked = remember(onOpen) { { id -> verifyPickOpen.value = false; onOpen(id) } },
        )
    }
    sheetBox(
        stringResource(R.string.mesh_people_title) + " · " + peers.size,
        Sha.hero, onClose,
    ) {
        peopleSheetBody(sections, verifyPickOpen, rowsById, onOpen, unread)
    }
}
