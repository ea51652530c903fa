package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshTxRelay
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Тумблер mesh, под ним пояснение, строка статуса и ряды, зависящие от включённого mesh.
 * Строка статуса: зелёный — есть пиры, жёлтый — поиск пиров или Bluetooth выкл,
 * красный — нет разрешений или mesh не поддерживается.
 */
@Composable
fun MeshSettingsRows() {
    val ctx = LocalContext.current
    val enabled by Mesh.enabledState.collectAsState()
    val micon by Mesh.status.collectAsState()
    val peersList by Mesh.peers.collectAsState()
    val micTurnOn = rememberMeshTurnOn()
    SetSwitchRow(
        title = stringResource(R.string.mesh_title),
        subtitle = stringResource(R.string.mesh_sub_short),
        on = enabled,
        maxLines = 4,
        onChange = {
            if (enabled) {
                Mesh.enabled = false
            } else {
                // Turning on is not written directly but goes through micTurnOn, whose denied flag
                // feeds the status line below. Turning off writes Mesh.enabled at once.
                micTurnOn.start()
            }
        }
    )
    // Kept only by remember, so the expanded text collapses again when these rows leave
    // composition.
    var meshMore by remember { mutableStateOf(false) }
    if (meshMore) {
        Text(
            stringResource(R.string.mesh_sub),
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
            color = Sha.ppDim,
            style = Sha.mono(9f)
        )
    }
    LineText(
        stringResource(if (meshMore) R.string.mesh_less else R.string.mesh_more),
        Sha.mono(8f, FontWeight.ExtraBold),
        Sha.pp,
        Modifier.padding(horizontal = 14.dp, vertical = 4.dp).clickableNoRipple(
            stringResource(if (meshMore) R.string.mesh_less else R.string.mesh_more)
        ) { meshMore = !meshMore }
    )
    // Строка статуса под тумблером.
    val micli: Pair<String, Color>? = if (micTurnOn.denied && !enabled)
        // A refused turn-on is shown only while mesh stays off. Once mesh is enabled, the text
        // comes from Mesh.status instead. With mesh off and nothing refused, no status line is
        // drawn.
        stringResource(R.string.mesh_status_no_permission) to Sha.danger
    else if (!enabled) null else when (micon) {
        Mesh.Status.ON -> if (peersList.isNotEmpty())
            // ON with an empty peer list is shown as searching in yellow. Only a non-empty list
            // turns green and shows the peer count.
            stringResource(R.string.mesh_status_on, peersList.size) to Sha.ok
        else stringResource(R.string.mesh_status_searching) to Sha.warn
        Mesh.Status.NO_PERMISSION -> stringResource(R.string.mesh_status_no_permission) to Sha.danger
        Mesh.Status.BLUETOOTH_OFF -> stringResource(R.string.mesh_status_bt_off) to Sha.warn
        Mesh.Status.UNSUPPORTED -> stringResource(R.string.mesh_status_unsupported) to Sha.danger
        Mesh.Status.OFF -> stringResource(R.string.mesh_status_off) to Sha.faint
    }
    micli?.let { (txt, col) ->
        LineText(txt, Sha.mono(8f, FontWeight.ExtraBold), col,
            Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
    }
    // Carry, nearby DM and bridge rows exist only while mesh is on.
    if (enabled) {
        MeshBackgroundRows()
        val carry by Mesh.carry.collectAsState()
        SetSwitchRow(
            title = stringResource(R.string.m2_carry_title),
            subtitle = stringResource(R.string.m2_carry_sub),
            on = carry,
            maxLines = 4,
            onChange = { Mesh.carry = !carry }
        )
        val dmNearby by Mesh.dmNearby.collectAsState()
        SetSwitchRow(
            title = stringResource(R.string.m5_switch_title),
            subtitle = stringResource(R.string.m5_switch_sub),
            on = dmNearby,
            maxLines = 2,
            onChange = { Mesh.dmNearby = !dmNearby }
        )
        // Мосты — обычные ряды после carry/DM.
        MeshBridgeRows()
    }
    // «Статус mesh» открывает модалку; сам ряд виден только при включённом mesh.
    var statusOpen by remember { mutableStateOf(false) }
    // The sheet is drawn outside the enabled check, so it stays open after mesh is turned off
    // until it is dismissed.
    if (statusOpen) MeshStatusSheet { statusOpen = false }
    if (enabled) {
        SetRow(
            title = stringResource(R.string.m1u_status_title_row),
            subtitle = stringResource(R.string.m1u_status_row_sub),
            onClick = { statusOpen = true }
        ) {
            Text("›", color = Sha.ppDim)
        }
    }
    // Никнейм в mesh.
    MeshNicknameRow()
    // Авто-ответ TX-relay для новых (addr) контактов; значение читается и сохраняется через MeshTxRelay.
    var autoAddr by remember {
        // Read once when the row enters composition. Changes made elsewhere are not picked up
        // until it is composed again.
        mutableStateOf(MeshTxRelay.answerAutomatically(ctx))
    }
    // The local value is flipped first, so the value saved through MeshTxRelay is the new one.
    SetSwitchRow(
        title = stringResource(R.string.mesh_auto_addr_title),
        subtitle = stringResource(R.string.mesh_auto_addr_sub),
        on = autoAddr,
        maxLines = 4,
        onChange = {
            autoAddr = !autoAddr
            MeshTxRelay.setAnswerAutomatically(ctx, autoAddr)
        }
    )
    MeshVerifiedContactsRows()
    MeshBlockedRows()
    // Сброс mesh-истории идёт до сброса ключа.
    MeshClearHistoryRow()
    MeshNewIdentityRow()
    // Диагностика mesh — последним пунктом.
    DiagnosticsCopyRow(
        title = stringResource(R.string.mesh_diag_copy),
        subtitle = stringResource(R.string.mesh_diag_sub),
        report = { Mesh.diagnosticsReport("1.3.17 (81)") },
    )
}
