package com.dalvitor.pyblock.ui.mesh

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.wallet.sheetBox
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Turning the Mesh on: explains and asks for the needed permissions first, then asks the
 * system to switch Bluetooth on if it is off.
 */
@Composable
fun rememberMeshTurnOn(): MeshTurnOn {
    val ctx = LocalContext.current
    val sheet = remember { mutableStateOf(false) }
    val needPerms = remember { mutableStateOf(false) }
    val btLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Called whichever way the system dialog went.
        Mesh.foreground()
    }
    fun goOn() {
        // A successful grant clears the earlier refusal flag.
        needPerms.value = false
        // Set before the Bluetooth check, so Mesh counts as enabled even if the user declines the
        // system dialog.
        Mesh.enabled = true
        // If no activity handles the enable request, the launch failure is swallowed. Mesh then
        // stays enabled with Bluetooth off and no dialog shown.
        if (!Mesh.bluetoothOn(ctx)) runCatching {
            btLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        }
    }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The result map is ignored and permissions are re-checked as a whole, so any single
        // denial counts as a refusal.
        if (Mesh.hasPermissions(ctx)) goOn() else needPerms.value = true
    }
    if (sheet.value) {
        MeshPermissionSheet(
            onDismiss = { sheet.value = false },
            onAllow = {
                sheet.value = false
                permLauncher.launch(Mesh.requiredPermissions())
            })
    }
    // Keyed on the context and launcher so callers get one stable lambda unless one of those
    // changes.
    val turnOn = remember(ctx, btLauncher) {
        {
            // The explaining sheet appears only while permissions are missing. Once granted,
            // turning on goes straight ahead.
            if (!Mesh.hasPermissions(ctx)) sheet.value = true else goOn()
        }
    }
    // needPerms is read here so a refusal recomposes the caller.
    return MeshTurnOn(turnOn, needPerms.value)
}

@Composable
private fun MeshPermissionSheet(onDismiss: () -> Unit, onAllow: () -> Unit) {
    sheetBox(stringResource(R.string.mesh_perm_title), Sha.pp, onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            listOf(
                R.string.mesh_perm_offline_h to R.string.mesh_perm_offline,
                R.string.mesh_perm_seen_h to R.string.mesh_perm_seen,
                R.string.mesh_perm_battery_h to R.string.mesh_perm_battery,
            ).forEach { (h, body) ->
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(stringResource(h), style = Sha.mono(10f, FontWeight.ExtraBold),
                        color = Sha.hero)
                    Text(stringResource(body),
                        style = Sha.mono(10f), color = Sha.fg)
                }
            }
            // Before Android 12, Bluetooth scanning also needs location permission, so only those
            // versions show this extra note.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                Text(stringResource(R.string.mesh_perm_location),
                    style = Sha.mono(9f), color = Sha.ppDim)
            Spacer(Modifier.height(4.dp))
            LineText(stringResource(R.string.mesh_perm_allow),
                style = Sha.mono(12f, FontWeight.ExtraBold),
                modifier = Modifier.fillMaxWidth().background(Sha.pp, Sha.shape)
                    .clickableNoRipple(stringResource(R.string.mesh_perm_allow)) {
                        Haptics.tap(); onAllow()
                    }.padding(vertical = 13.dp),
                color = Sha.bg, textAlign = TextAlign.Center)
            LineText(stringResource(R.string.mesh_perm_later),
                style = Sha.mono(10f, FontWeight.ExtraBold),
                modifier = Modifier.fillMaxWidth()
                    .clickableNoRipple(stringResource(R.string.mesh_perm_later), onDismiss)
                    .padding(vertical = 8.dp),
                color = Sha.ppDim, textAlign = TextAlign.Center)
        }
    }
}
