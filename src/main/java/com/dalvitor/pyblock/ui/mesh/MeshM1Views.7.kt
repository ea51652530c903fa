package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshM1Ux
import com.dalvitor.pyblock.ui.screens.wallet.sheetBtn
import com.dalvitor.pyblock.ui.sha.Sha

/** The People sheet's content: verified people, others and past conversations. */
@Composable
private fun meshPeopleSheetContent(
    sections: MeshM1Ux.Sections,
    groups: Map<String, ReachRow>,
    reach: State<Set<String>>,
    openChat: (String) -> Unit,
    showDevices: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The plain-words sentence at the top of the sheet.
        Text(
            stringResource(R.string.m1u_people_discreet),
            color = Sha.faint,
            style = Sha.mono(9f),
        )

        Spacer(Modifier.height(6.dp))
        // Verify someone face-to-face.
        sheetBtn(
            t = stringResource(R.string.m1u_verify_in_person),
            bg = Sha.ok,
        ) { showDevices.value = true }

        Spacer(Modifier.height(6.dp))

        // The empty sentence when the surface has nothing at all.
        if (sections.verified.isEmpty()
            && sections.others.isEmpty()
            && sections.conversations.isEmpty()
        ) {
            Text(
                stringResource(R.string.mesh_people_empty),
                color = Sha.faint,
                style = Sha.mono(10f),
            )
        }

        if (sections.verified.isNotEmpty()) {
            PeopleHeading(stringResource(R.string.m1u_people_verified))
        }
        // A verified entry with no matching group is skipped silently, so this heading can appear
        // with fewer rows, or none, beneath it.
        sections.verified.forEach { v ->
            val g = groups[v.peerID] ?: return@forEach
            // Reach text prefers the group's bucket text; without one it falls back to direct,
            // then the hop count, then via relay.
            PersonRow(
                peerID = v.peerID,
                name = g.peer.nickname,
                dot = if (v.direct) Sha.ok else Sha.ppDim,
                away = false,
                reach = g.bucket?.let { bucketText(it) }
                    ?: if (v.direct) stringResource(R.string.mesh_reach_direct)
                    else v.hops?.let {
                        // The hop count is both the plural selector and the format argument, so 3
                        // picks the plural form for 3 and shows 3.
                        pluralStringResource(R.plurals.mesh_reach_hops, it, it)
                    } ?: stringResource(R.string.mesh_via_relay),
                lit = v.peerID in reach.value,
                openChat = { openChat(v.peerID) },
            )
        }

        if (sections.others.isNotEmpty()) {
            PeopleHeading(stringResource(R.string.m1u_people_others))
        }
        sections.others.forEach { v ->
            val g = groups[v.peerID] ?: return@forEach
            // Unlike verified rows, others never use the bucket text, only direct, hops or via
            // relay.
            PersonRow(
                peerID = v.peerID,
                name = g.peer.nickname,
                dot = if (v.direct) Sha.ok else Sha.ppDim,
                away = false,
                reach = if (v.direct) stringResource(R.string.mesh_reach_direct)
                else v.hops?.let {
                    pluralStringResource(R.plurals.mesh_reach_hops, it, it)
                } ?: stringResource(R.string.mesh_via_relay),
                lit = v.peerID in reach.value,
                openChat = { openChat(v.peerID) },
            )
        }

        if (sections.conversations.isNotEmpty()) {
            PeopleHeading(stringResource(R.string.m1u_people_convos))
        }
        // Conversations carry only an id and are not looked up in groups, so they show even with
        // no current group and are always marked away.
        sections.conversations.forEach { id ->
            PersonRow(
                peerID = id,
                name = Mesh.nameOf(id),
                dot = Sha.faintLine,
                away = true,
                reach = stringResource(R.string.m1u_away),
                lit = id in reach.value,
                openChat = { openChat(id) },
            )
        }
    }
}

@Composable
private fun PeopleHeading(s: String) {
    // Marking this as a heading lets accessibility services jump between the sections.
    Text(
        s,
        style = Sha.mono(9f, FontWeight.ExtraBold),
        letterSpacing = 2.sp,
        color = Sha.ppDim,
        modifier = Modifier
            .padding(top = 12.dp, bottom = 4.dp)
            .semantics { heading() },
    )
}
