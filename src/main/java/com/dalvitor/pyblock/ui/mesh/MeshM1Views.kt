package com.dalvitor.pyblock.ui.mesh

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshM1Ux
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/** Tarjeta de estado global para bluetooth_off / denied / unsupported. */
@Composable
fun MeshStateCard(state: MeshM1Ux.RoomState, onAllow: () -> Unit) {
    // Only these three states show the card; any other state returns before drawing anything or
    // registering the launcher.
    when {
        state == MeshM1Ux.RoomState.BLUETOOTH_OFF -> Pair(
            stringResource(R.string.m1u_bt_off_line),
            stringResource(R.string.m1u_activate))
        state == MeshM1Ux.RoomState.NO_PERMISSION -> Pair(
            stringResource(R.string.m1u_no_perm_line),
            stringResource(R.string.m1u_allow))
        // No action label here, so the unsupported card has no button.
        state == MeshM1Ux.RoomState.UNSUPPORTED -> Pair(
            stringResource(R.string.m1u_unsupported), null)
        else -> return
    }.also { (text, cta) ->
        // Lanza el diálogo de activación o, en denied, pide el permiso via onAllow.
        val btLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { Mesh.foreground() }
        Row(
            Modifier
                .fillMaxWidth()
                .background(Sha.danger.copy(alpha = 0.07f))
                .border(1.dp, Sha.danger.copy(alpha = 0.4f))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the message take the leftover width, keeping the button at its own
            // size on the right.
            Text(text, color = Sha.danger,
                 style = Sha.mono(10f, FontWeight.ExtraBold), modifier = Modifier.weight(1f))
            if (cta != null) {
                Spacer(Modifier.width(10.dp))
                // The minimum height of 44dp keeps the button an adequate touch target even with
                // 10sp text.
                LineText(
                    cta, color = Sha.bg, style = Sha.mono(10f, FontWeight.ExtraBold),
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .background(Sha.pp, Sha.shape)
                        .clickableNoRipple(cta) {
                            Haptics.tap()
                            if (state == MeshM1Ux.RoomState.BLUETOOTH_OFF) {
                                // launch can throw if no activity handles the enable request; the
                                // error is swallowed and the tap does nothing.
                                runCatching {
                                    btLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                                }
                            } else {
                                // Only NO_PERMISSION reaches this branch, because UNSUPPORTED
                                // never shows a button.
                                onAllow()
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 12.dp))
            }
        }
    }
}
