package com.dalvitor.pyblock.ui.mesh

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.wallet.sheetBox
import com.dalvitor.pyblock.ui.sha.Sha

@Composable
private fun MeshBackgroundRows() {
    val context = LocalContext.current
    val background by Mesh.background.collectAsState()
    val bgRunning by Mesh.backgroundRunning.collectAsState()
    val bgAutoStopped by Mesh.backgroundAutoStopped.collectAsState()

    // The mode's explainer drawer.
    var sheetOpen by remember { mutableStateOf(false) }

    // The notification permission is asked for before the service starts.
    // Set once that request has been answered.
    val askedPermission = remember { mutableStateOf(false) }
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // The grant result is ignored, so the mode turns on even if the permission is denied.
        // Marking the request as answered afterwards lets the failure notice appear if the service
        // did not start.
        Mesh.setBackground(context, true)
        askedPermission.value = true
    }

    // `background` is the desired mode; `bgRunning` is whether the service actually
    // started.
    SetSwitchRow(
        title = stringResource(R.string.mesh_bg_title),
        subtitle = stringResource(R.string.mesh_bg_sub),
        checked = background,
        maxLines = 4,
        onCheckedChange = {
            Haptics.tap()
            if (background) {
                Mesh.setBackground(context, false)
                sheetOpen = false
            } else {
                // Turning on is never immediate. The switch only opens the explainer, and the mode
                // starts from its button. Turning off takes effect at once.
                sheetOpen = true
            }
        },
    )

    // Status line: a warning when the system stopped the service the user turned on,
    // an error when it was asked for but isn't running.
    val notice = when {
        // This is checked first, so an auto-stopped service shows the warning rather than the
        // failure error.
        background && bgAutoStopped ->
            stringResource(R.string.mesh_bg_stopped) to Sha.warn
        // Without the askedPermission gate, a desired mode whose service hasn't started yet (or
        // from an earlier screen visit) would show the error before any attempt. The flag is
        // remembered only for this composition, so it resets when the row leaves the screen.
        background && askedPermission.value && !bgRunning ->
            stringResource(R.string.mesh_bg_failed) to Sha.danger
        else -> null
    }
    if (notice != null) {
        Text(
            notice.first,
            style = Sha.mono(8f, FontWeight.ExtraBold),
            color = notice.second,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
        )
    }

    if (sheetOpen) {
        sheetBox(stringResource(R.string.mesh_bg_sheet_title), Sha.pp, { sheetOpen = false }) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                listOf(
                    R.string.mesh_bg_what_h to R.string.mesh_bg_what,
                    R.string.mesh_bg_battery_h to R.string.mesh_bg_battery,
                    R.string.mesh_bg_notif_h to R.string.mesh_bg_notif,
                ).forEach { (h, body) ->
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(stringResource(h), style = Sha.mono(10f, FontWeight.ExtraBold), color = Sha.hero)
                        Text(stringResource(body), style = Sha.mono(10f), color = Sha.fg)
                    }
                }
                Spacer(Modifier.height(4.dp))
                LineText(
                    stringResource(R.string.mesh_bg_turn_on),
                    Sha.mono(12f, FontWeight.ExtraBold),
                    Sha.bg,
                    Modifier
                        .fillMaxWidth()
                        .background(Sha.pp, Sha.shape)
                        .clickableNoRipple(stringResource(R.string.mesh_bg_turn_on)) {
                            Haptics.tap()
                            sheetOpen = false
                            // The sheet is closed before the permission dialog or the service
                            // start, so it isn't left open behind the result.
                            turnOn(context, notifLauncher, askedPermission)
                        }
                        .padding(vertical = 13.dp),
                    align = TextAlign.Center,
                )
                LineText(
                    stringResource(R.string.mesh_bg_later),
                    Sha.mono(10f, FontWeight.ExtraBold),
                    Sha.ppDim,
                    Modifier
                        .fillMaxWidth()
                        .clickableNoRipple(stringResource(R.string.mesh_bg_later)) { sheetOpen = false }
                        .padding(vertical = 8.dp),
                    align = TextAlign.Center,
                )
            }
        }
    }
}

/** Turns the mode on, asking for the notification permission first where it's needed. */
private fun turnOn(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    askedPermission: MutableState<Boolean>,
) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that, or once
    // it is granted, the mode starts directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED
    ) {
        // The launcher's callback starts the mode once the dialog is answered.
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        Mesh.setBackground(context, true)
        // This marks the attempt the same way as the launcher path, so both routes enable the
        // failure notice.
        askedPermission.value = true
    }
}
