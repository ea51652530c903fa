/*
 * Draws the mesh status line as one tappable Compose row. It reads scan mode, background state and
 * m4 state from Mesh and passes them, with the caller's room state, to MeshM1Ux.chips. The
 * resulting chip list drives both the bordered chip labels and, through the bridge chip, the
 * accessibility label. chipText turns each chip into a localized string. A tap plays a haptic and
 * then calls onOpen.
 */
package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import com.dalvitor.pyblock.data.mesh.MeshM1Ux
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Status line: a state dot, the status text, the engine chips derived by
 * [MeshM1Ux] and a disclosure glyph. The whole line is one control that
 * opens the adoption surface.
 */
@Composable
fun MeshStatusLine(
    state: MeshM1Ux.RoomState,
    text: String,
    color: Color,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState subscribes to each flow, so any change in scan mode, background state or m4
    // state recomposes the line and recomputes the chips.
    val mode by Mesh.scanMode.collectAsState()
    val background by Mesh.backgroundRunning.collectAsState()
    val m4State by Mesh.m4.collectAsState()
    // The bridge flag is true only when at least one bridge is counted; for example, 1 bridge
    // gives true and 0 gives false.
    val chips =
        MeshM1Ux.chips(
            s = state,
            scan = mode,
            backgroundRunning = background,
            bridge = m4State.bridges > 0,
        )
    // A11y: the line is the open-adoption control, so its label carries
    // the bridge chip's detail as well as the status text.
    val a11y =
        stringResource(R.string.m1u_status_open_a11y) +
            if (MeshM1Ux.Chip.BRIDGE in chips) {
                ". " + stringResource(R.string.m4_chip_bridge_a11y)
            } else {
                ""
            }
    Row(
        modifier
            .heightIn(min = 48.dp)
            .clickableNoRipple("$a11y. $text") {
                // The haptic plays before the caller's handler runs, so the feedback comes first
                // on every tap.
                Haptics.tap()
                onOpen()
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // decorative state dot
        Box(
            Modifier
                .size(7.dp)
                .background(color, CircleShape),
        )
        Spacer(Modifier.width(6.dp))
        // A weight with fill = false lets long text shrink to leave room for the chips and glyph,
        // without stretching short text, so the chips sit right after it; maxLines = 2 caps the
        // height.
        Text(
            text,
            Modifier.weight(1f, fill = false),
            color = color,
            maxLines = 2,
            style = Sha.mono(9f, FontWeight.ExtraBold),
        )
        for (chip in chips) {
            // The gap goes before each chip, so an empty chip list adds no spacing and two chips
            // add two 5dp gaps.
            Spacer(Modifier.width(5.dp))
            LineText(
                chipText(chip),
                Sha.mono(7f, FontWeight.ExtraBold),
                Sha.ppDim,
                Modifier
                    .border(1.dp, Sha.ppDim.copy(alpha = 0.6f), Sha.shape) // decorative
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                letterSpacing = 1.sp,
            )
        }
        Spacer(Modifier.width(4.dp))
        // disclosure glyph
        LineText(
            "\u203A",
            Sha.mono(12f, FontWeight.ExtraBold),
            Sha.ppDim,
        )
    }
}

/**
 * This function is composable because stringResource needs composition, and the when must cover
 * every Chip value, so a new chip will not compile until it is mapped here.
 */
@Composable
private fun chipText(chip: MeshM1Ux.Chip): String =
    when (chip) {
        MeshM1Ux.Chip.BLE -> stringResource(R.string.m1u_chip_ble)
        MeshM1Ux.Chip.SAVER -> stringResource(R.string.m1u_chip_saver)
        MeshM1Ux.Chip.BACKGROUND -> stringResource(R.string.m1u_chip_bg)
        MeshM1Ux.Chip.BRIDGE -> stringResource(R.string.m4_chip_bridge)
    }
