package com.dalvitor.pyblock.ui.mesh

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Mesh room screen. State lives in [Mesh]; this file is presentation only.
 */

private fun turnOn(
    ctx: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    enabled: MutableState<Boolean>,
) {
    // On Android 13+ turning on needs the notification permission first.
    val needsPost = Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
    // Only the permission request is made on this path; neither Mesh nor enabled is changed, so
    // background stays off until it is turned on again.
    if (needsPost) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        // Below API 33 the permission check is skipped and background is switched on directly.
        Mesh.setBackground(ctx, true)
        enabled.value = true
    }
}

// Tap on the background row: turns it off when on, otherwise asks first.
private fun onBackgroundRowTap(
    ctx: Context,
    backgroundOn: State<Boolean>,
    askEnable: MutableState<Boolean>,
) {
    // Turning off takes effect at once with no confirmation, while turning on only raises
    // askEnable. backgroundOn itself is never written here.
    if (backgroundOn.value) {
        Mesh.setBackground(ctx, false)
    } else {
        askEnable.value = true
    }
}

@Composable
private fun MeshNewIdentityRow() {
    val ctx = LocalContext.current
    var confirming by remember { mutableStateOf(false) }
    val snap by Mesh.statusSnapshot.collectAsState()
    SetRow(
        title = stringResource(R.string.mesh_newid_title),
        sub = stringResource(R.string.mesh_newid_sub),
        color = Sha.warn,
        onTap = { confirming = true },
    )
    // The quiet notice shows only while quietMs is positive; zero hides it.
    if (snap.quietMs > 0) {
        Text(
            stringResource(R.string.mesh_newid_quiet),
            color = Sha.warn,
            style = Sha.mono(8f, FontWeight.ExtraBold),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
        )
    }
    if (confirming) {
        // confirming is cleared before the work starts, so the dialog closes without waiting. Each
        // confirm starts a new thread.
        MeshNewIdentityConfirm(
            onCancel = { confirming = false },
            onConfirm = {
                confirming = false
                // Runs off the main thread.
                Thread { Mesh.newIdentity(ctx) }.start()
            },
        )
    }
}

@Composable
private fun MeshClearHistoryRow() {
    // remember is not saved across activity recreation, so a pending confirmation is dropped then.
    var confirming by remember { mutableStateOf(false) }
    SetRow(
        title = stringResource(R.string.mesh_history_clear),
        sub = stringResource(R.string.mesh_history_clear_sub),
        color = Sha.danger,
        onTap = { confirming = true },
    )
    if (confirming) {
        // Dismissing the dialog from outside acts like Cancel and leaves history untouched.
        Dialog(onDismissRequest = { confirming = false }) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Sha.bg, Sha.shape)
                    .border(1.dp, Sha.line, Sha.shape)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    stringResource(R.string.mesh_history_confirm),
                    color = Sha.fg,
                    style = Sha.mono(10f, FontWeight.ExtraBold)
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    GButton(
                        label = stringResource(R.string.mesh_history_cancel),
                        color = Sha.ppDim,
                        modifier = Modifier.weight(1f)
                    ) {
                        confirming = false
                    }
                    GButton(
                        label = stringResource(R.string.mesh_history_delete),
                        color = Sha.danger,
                        modifier = Modifier.weight(1f),
                        primary = true
                    ) {
                        // Unlike newIdentity, clearHistory runs on the calling UI thread, and the
                        // dialog closes only after it returns.
                        Haptics.tap()
                        Mesh.clearHistory()
                        confirming = false
                    }
                }
            }
        }
    }
}
