package com.dalvitor.pyblock.ui.mesh

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshM1
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/** Closes the confirmation, creates a new identity on a background thread, then calls [onDone]. */
private fun startNewIdentity(
    onDone: () -> Unit,
    confirmOpen: MutableState<Boolean>,
    context: Context,
) {
    confirmOpen.value = false
    Thread { Mesh.newIdentity(context) }.start()
    // onDone runs as soon as the thread starts, so Mesh.newIdentity may still be running when it
    // is called.
    onDone()
}

@Composable
private fun MeshStatusSheetContent(
    scope: ColumnScope,
    ble: State<Boolean>,
    status: State<Mesh.StatusSnapshot>,
    m4: State<Mesh.M4State>,
) {
    with(scope) {
        MeshKV(
            stringResource(R.string.m1u_st_transport),
            if (ble.value) stringResource(R.string.m1u_st_transport_ble) else stringResource(R.string.m1u_off),
        )
        MeshKV(stringResource(R.string.m1u_st_nearby), status.value.nearby.toString())
        MeshKV(stringResource(R.string.m1u_st_direct), status.value.direct.toString())
        MeshKV(
            stringResource(R.string.m1u_st_scan),
            stringResource(
                when (status.value.scanMode) {
                    MeshM1.ScanMode.FOREGROUND -> R.string.m1u_scan_fg
                    MeshM1.ScanMode.BACKGROUND -> R.string.m1u_scan_bg
                    MeshM1.ScanMode.SAVER -> R.string.m1u_scan_saver
                },
            ),
        )
        MeshKV(
            stringResource(R.string.mesh_bg_title),
            stringResource(
                when {
                    // The order matters here. When autoStopped and backgroundRunning are both
                    // true, "stopped" wins, and neither flag matters while background is off.
                    status.value.background && status.value.autoStopped -> R.string.m1u_bg_stopped
                    status.value.background && status.value.backgroundRunning -> R.string.m1u_bg_running
                    status.value.background -> R.string.m1u_on
                    else -> R.string.m1u_off
                },
            ),
        )
        // If Mesh.nickname() throws, the row shows "—" instead of failing the whole sheet.
        MeshKV(
            stringResource(R.string.m1u_st_name),
            runCatching { Mesh.nickname() }.getOrDefault("—"),
        )
        // The quiet warning appears only while quietMs is positive, and it has no key label of its
        // own.
        if (status.value.quietMs > 0L) {
            Text(
                stringResource(R.string.mesh_newid_quiet),
                color = Sha.warn,
                style = Sha.mono(9f, FontWeight.ExtraBold),
            )
        }
        MeshKV(stringResource(R.string.m4_st_bridges), m4.value.bridges.toString())
        // When chainHint() returns null, no chain rows are drawn. Otherwise the pair is unpacked
        // as (needed, depth in seconds).
        Mesh
            .chainHint()
            ?.let { (need, depth) ->
                MeshChainHintLines(needed = need, depth = depth, embedded = false)
            }
    }
}

/** Chain hint as a key-value line with a note, or as a single faint line when [embedded]. */
@Composable
fun MeshChainHintLines(
    needed: Long,
    depth: Long,
    embedded: Boolean,
) {
    // depth is in seconds. 5400 gives m = 90 and h = 1, so the hour text is used. 3599 gives m =
    // 59, so the minute text is used.
    val m = (depth / 60).toInt()
    // Integer division drops partial hours, so 7199 seconds shows as 1 h.
    val h = (depth / 3600).toInt()
    if (embedded) {
        val text =
            if (m < 60) {
                // needed is narrowed from Long with toInt(), so it is only correct while it fits
                // in an Int.
                stringResource(R.string.m4_wallet_hint_min, needed.toInt(), m)
            } else {
                stringResource(R.string.m4_wallet_hint_h, needed.toInt(), h)
            }
        Text(
            text,
            color = Sha.faint,
            style = Sha.mono(9f),
        )
        return
    }
    MeshKV(
        stringResource(R.string.m4_st_chain),
        if (m < 60) {
            stringResource(R.string.m4_st_chain_min, needed.toInt(), m)
        } else {
            stringResource(R.string.m4_st_chain_h, needed.toInt(), h)
        },
    )
    Text(
        stringResource(R.string.m4_hint_line),
        color = Sha.faint,
        style = Sha.mono(9f),
    )
}

// Byte count as "B" below 1024, otherwise whole KB (integer division).
private fun kb(bytes: Int): String = if (bytes < 1024) "$bytes B" else "${bytes / 1024} KB"

@Composable
private fun MeshToggleLine(
    title: String,
    on: Boolean,
    sub: String? = null,
    onClick: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickableNoRipple(title) {
                    Haptics.tap()
                    onClick()
                }.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The trailing glyph marks the state, with ⌄ when on and › when off.
        LineText(
            if (on) "$title  ⌄" else "$title  ›",
            Sha.mono(10f, FontWeight.ExtraBold),
            Sha.pp,
            letterSpacing = 1.sp,
        )
        // A null sub leaves the toggle as a single line.
        sub?.let { Text(it, color = Sha.faint, style = Sha.mono(9f)) }
    }
}
