package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshM4
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Card with a tinted border where the whole row is the tap target. A tap plays the haptic before
 * running onClick.
 */
@Composable
internal fun OptionCard(
    icon: @Composable () -> Unit,
    color: Color,
    title: String,
    detail: String,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .border(1.dp, color.copy(.55f), Sha.shape)
            .clickableNoRipple(title) { Haptics.tap(); onClick() }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed-width cell so the icons line up from card to card.
        Box(Modifier.width(30.dp), contentAlignment = Alignment.Center) { icon() }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column all the width left after the icon cell and the arrow,
        // which keeps the arrow at the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            FitText(title, Sha.mono(11f, FontWeight.ExtraBold).copy(letterSpacing = 1.sp), color)
            Text(detail, color = Sha.ppDim, style = Sha.mono(8f))
        }
        Spacer(Modifier.width(4.dp))
        LineText("›", Sha.mono(16f, FontWeight.ExtraBold), color)
    }
}

/** Bridge settings rows: the bridge switch, the send mode chips and the fetch switch, all bound to [Mesh]. */
@Composable
internal fun MeshBridgeRows() {
    // Collected as state so these rows redraw whenever Mesh emits new values, including changes
    // made outside this screen.
    val mesh by Mesh.bridgeSwitch.collectAsState()
    val send by Mesh.bridgeSend.collectAsState()
    val fetch by Mesh.bridgeFetch.collectAsState()
    SetSwitchRow(
        stringResource(R.string.m4_bridge_title),
        stringResource(R.string.m4_bridge_sub),
        mesh, subLines = 5,
        onToggle = { Mesh.setBridge(!mesh) },
    )
    SetRow(stringResource(R.string.m4_send_title), stringResource(R.string.m4_send_sub), subLines = 4)
    SetChips(
        listOf(
            MeshM4.SendMode.ANYONE to stringResource(R.string.m4_send_anyone),
            MeshM4.SendMode.VERIFIED to stringResource(R.string.m4_send_verified),
            MeshM4.SendMode.OFF to stringResource(R.string.m4_send_off),
        ),
        selected = send,
        onSelect = { Mesh.setBridgeSend(it) },
    )
    SetSwitchRow(
        stringResource(R.string.m4_fetch_title),
        stringResource(R.string.m4_fetch_sub),
        fetch, subLines = 4,
        onToggle = { Mesh.setBridgeFetch(!fetch) },
    )
}
