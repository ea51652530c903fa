package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import kotlin.text.take

/** Blocked peers (id to name), each with an unblock action. */
@Composable
private fun MeshBlockedRows() {
    val blocked by Mesh.blocked.collectAsState()
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        LineText(
            stringResource(R.string.mesh_blocked_title),
            Sha.mono(9f, FontWeight.ExtraBold), Sha.fg
        )
        // When the map is empty, this placeholder is the only row.
        if (blocked.isEmpty()) {
            Text(stringResource(R.string.mesh_blocked_none),
                color = Sha.faint, style = Sha.mono(8f))
        }
        for ((id, name) in blocked) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weighted single-line name takes only the width left over, so the unblock
                // action keeps its room.
                Text(
                    text = "$name · ${id.take(8)}",
                    style = Sha.mono(9f), color = Sha.fg,
                    maxLines = 1, modifier = Modifier.weight(1f)
                )
                LineText(
                    stringResource(R.string.mesh_unblock),
                    Sha.mono(8f, FontWeight.ExtraBold), Sha.pp,
                    Modifier
                        .border(1.dp, Sha.pp.copy(alpha = 0.6f), Sha.shape)
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .clickableNoRipple { Haptics.tap(); Mesh.unblock(id) },
                )
            }
        }
    }
}

/** A stable per-peer ink tint reusing the palette (deterministic from the id). */
@Composable
fun meshInk(peerID: String): Color {
    // The index depends on this order and size, so reordering or resizing the palette recolors
    // every peer.
    val palette = listOf(Sha.pp, Sha.hero, Sha.fg, Sha.ppDim,
        Color(0xFF7FB2FF), Color(0xFF6FD3C8), Color(0xFFD49BE8), Color(0xFFB8B0FF))
    // Masking the sign bit keeps the index non-negative, since String.hashCode can be negative.
    // For example, a hash of -1 masks to 2147483647, and 2147483647 % 8 = 7. String.hashCode
    // depends only on the characters, so a peer keeps its tint across launches.
    return palette[(peerID.hashCode() and 0x7FFFFFFF) % palette.size]
}

private fun clock(ms: Long): String = localClock(ms)
