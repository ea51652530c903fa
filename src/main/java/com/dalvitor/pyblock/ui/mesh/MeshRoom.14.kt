package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.ui.screens.wallet.sheetBox
import com.dalvitor.pyblock.ui.sha.Sha
import java.util.Locale

/** Small pill shown while the mesh is on and at least one peer is connected. */
@Composable
fun MeshBadge(size: Dp = 8.dp) {
    // Collected before either early return so the subscription stays live while the badge is
    // hidden, and a peer connecting or dropping recomposes this and re-checks both conditions.
    val peers by Mesh.peers.collectAsState()
    if (!Mesh.enabled) return
    // An empty peer list also hides the badge, since none() is true on empty.
    if (peers.none { it.isConnected }) return
    LineText(
        stringResource(R.string.mesh_room_pill),
        style = Sha.mono(7f, FontWeight.ExtraBold),
        color = Sha.ok,
        modifier = Modifier.padding(start = size).border(1.dp, Sha.ok.copy(alpha = 0.70f), Sha.shape).padding(horizontal = 4.dp, vertical = 1.dp),
        letterSpacingStep = 1.sp,
    )
}

/** Sheet offering the two ways to start a mesh conversation. */
@Composable
fun MeshNewSheet(
    onClose: () -> Unit,
    pick: (MeshNewChoice) -> Unit,
) {
    sheetBox(stringResource(R.string.mesh_new_title), Sha.hero, onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each card only reports its choice through pick. Nothing here calls onClose, so
            // closing the sheet after a choice is left to the caller.
            OptionCard(
                icon = {
                    Box(
                        Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .border(1.5.dp, Sha.ok, CircleShape),
                    )
                },
                color = Sha.ok,
                title = stringResource(R.string.ms_req_open).uppercase(Locale.getDefault()),
                detail = stringResource(R.string.mesh_new_req_detail),
            ) { pick(MeshNewChoice.REQUEST) }
            OptionCard(
                icon = {
                    Box(Modifier.size(width = 18.dp, height = 3.dp).background(Sha.pp))
                },
                color = Sha.pp,
                title = stringResource(R.string.m1u_verify_in_person).uppercase(Locale.getDefault()),
                detail = stringResource(R.string.mesh_new_verify_detail),
            ) { pick(MeshNewChoice.VERIFY) }
        }
    }
}
