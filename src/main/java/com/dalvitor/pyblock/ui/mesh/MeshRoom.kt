/*
 * Builds the Compose screens for the Bluetooth mesh: the settings rows that switch the mesh and
 * its options on and off, and the public room with its private thread view. Composables read
 * Mesh's StateFlows through collectAsState, and toggles call Mesh setters, so the UI redraws from
 * those flows. Local remember state holds only which sheet or dialog is open, draft text and
 * short-lived flags. In this file Mesh.enabled becomes true only inside rememberMeshTurnOn's goOn,
 * after the permission check and before the Bluetooth prompt. MeshRoom shows one of three views:
 * the off screen, a private thread when sheetPeer is set, or the room with its status line,
 * timeline and composer.
 */
package com.dalvitor.pyblock.ui.mesh

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshChatMessage
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.data.mesh.MeshM1Ux
import com.dalvitor.pyblock.data.mesh.MeshM4
import com.dalvitor.pyblock.data.mesh.MeshOutbox
import com.dalvitor.pyblock.data.mesh.MeshPayRequests
import com.dalvitor.pyblock.data.mesh.MeshPeer
import com.dalvitor.pyblock.data.mesh.MeshTxRelay
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.wallet.sheetBox
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.stickers.StickerMessage
import com.dalvitor.pyblock.ui.stickers.stickerOf
import java.util.Locale
import kotlin.text.take
import kotlinx.coroutines.delay

/**
 * Тумблер mesh, под ним пояснение, строка статуса и ряды, зависящие от включённого mesh.
 * Строка статуса: зелёный — есть пиры, жёлтый — поиск пиров или Bluetooth выкл,
 * красный — нет разрешений или mesh не поддерживается.
 */
@Composable
fun MeshSettingsRows() {
    val ctx = LocalContext.current
    // Each collectAsState subscribes for as long as these rows are composed, so the switch and
    // status line redraw whenever Mesh publishes a new value.
    val enabled by Mesh.enabledState.collectAsState()
    val micon by Mesh.status.collectAsState()
    val peersList by Mesh.peers.collectAsState()
    // Called on every composition so its launchers stay registered. Its denied flag feeds the red
    // status line below.
    val micTurnOn = rememberMeshTurnOn()
    SetSwitchRow(
        title = stringResource(R.string.mesh_title),
        subtitle = stringResource(R.string.mesh_sub_short),
        checked = enabled,
        maxLines = 4,
        onToggle = {
            if (enabled) {
                // Turning off writes the flag directly with no permission or Bluetooth step.
                // Because enabled becomes false, the dependent rows and the status line disappear
                // on the next composition.
                Mesh.enabled = false
            } else {
                // Turning on goes through start(), which may first open the permission sheet.
                // Mesh.enabled stays false until the permissions are granted and goOn runs.
                micTurnOn.start()
            }
        }
    )
    // Only controls whether the long explainer is shown. It is reset whenever these rows leave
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
    // The same resource is used for the visible label and the click's accessibility label, so both
    // stay in sync as meshMore flips.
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
        // A refused permission request takes priority while the mesh is off: the red line shows
        // even though enabled is false. If the mesh is off and nothing was refused, micli is null
        // and no status line is drawn.
        stringResource(R.string.mesh_status_no_permission) to Sha.danger
    else if (!enabled) null else when (micon) {
        // ON is split by peer count. With 3 peers the "on" string is formatted with 3 and shown in
        // the ok color. With 0 peers the "searching" string is shown in warn.
        Mesh.Status.ON -> if (peersList.isNotEmpty())
            stringResource(R.string.mesh_status_on, peersList.size) to Sha.ok
        else stringResource(R.string.mesh_status_searching) to Sha.warn
        Mesh.Status.NO_PERMISSION -> stringResource(R.string.mesh_status_no_permission) to Sha.danger
        Mesh.Status.BLUETOOTH_OFF -> stringResource(R.string.mesh_status_bt_off) to Sha.warn
        Mesh.Status.UNSUPPORTED -> stringResource(R.string.mesh_status_unsupported) to Sha.danger
        // OFF reported while the flag is on still gets a line, drawn in the faint color.
        Mesh.Status.OFF -> stringResource(R.string.mesh_status_off) to Sha.faint
    }
    micli?.let { (txt, col) ->
        LineText(txt, Sha.mono(8f, FontWeight.ExtraBold), col,
            Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
    }
    // Everything in this block exists only while the mesh is on. Turning it off removes these rows
    // together with any state they remember.
    if (enabled) {
        MeshBackgroundRows()
        // Carry and DM-nearby follow the same pattern: read the flow, then write the inverse
        // through the Mesh setter.
        val carry by Mesh.carry.collectAsState()
        SetSwitchRow(
            title = stringResource(R.string.m2_carry_title),
            subtitle = stringResource(R.string.m2_carry_sub),
            checked = carry,
            maxLines = 4,
            onToggle = { Mesh.setCarry(!carry) }
        )
        val dmNearby by Mesh.dmNearby.collectAsState()
        SetSwitchRow(
            title = stringResource(R.string.m5_switch_title),
            subtitle = stringResource(R.string.m5_switch_sub),
            checked = dmNearby,
            maxLines = 2,
            onToggle = { Mesh.setDmNearby(!dmNearby) }
        )
        // Мосты — обычные ряды после carry/DM.
        MeshBridgeRows()
    }
    // «Статус mesh» открывает модалку; сам ряд виден только при включённом mesh.
    var statusOpen by remember { mutableStateOf(false) }
    // statusOpen lives outside the enabled check, so a sheet that is already open stays open after
    // the mesh is turned off, even though its row disappears.
    if (statusOpen) MeshStatusSheet { statusOpen = false }
    if (enabled) {
        SetRow(
            title = stringResource(R.string.m1u_status_title_row),
            subtitle = stringResource(R.string.m1u_status_row_sub),
            onClick = { statusOpen = true }
        ) {
            // Chevron drawn as trailing content of the row.
            Text("›", color = Sha.ppDim)
        }
    }
    // Никнейм в mesh.
    MeshNicknameRow()
    // Авто-ответ TX-relay для новых (addr) контактов; значение читается и сохраняется через MeshTxRelay.
    var autoAddr by remember {
        // Read once, when the rows enter composition. This is a plain value rather than a flow, so
        // changes made elsewhere show only after the rows are composed again from scratch.
        mutableStateOf(MeshTxRelay.answerAutomatically(ctx))
    }
    // The toggle flips the local copy first, then persists the new value, so the switch redraws
    // without waiting for storage.
    SetSwitchRow(
        title = stringResource(R.string.mesh_auto_addr_title),
        subtitle = stringResource(R.string.mesh_auto_addr_sub),
        checked = autoAddr,
        maxLines = 4,
        onToggle = {
            autoAddr = !autoAddr
            MeshTxRelay.setAnswerAutomatically(ctx, autoAddr)
        }
    )
    // Verified contacts and blocked peers come before the destructive rows that follow.
    MeshVerifiedContactsRows()
    MeshBlockedRows()
    // Сброс mesh-истории идёт до сброса ключа.
    MeshClearHistoryRow()
    MeshNewIdentityRow()
    // Диагностика mesh — последним пунктом.
    DiagnosticsCopyRow(
        title = stringResource(R.string.mesh_diag_copy),
        caption = stringResource(R.string.mesh_diag_sub),
        report = { Mesh.diagnosticsReport("1.3.17 (81)") },
    )
}

/**
 * Turning the Mesh on: explains and asks for the needed permissions first, then asks the
 * system to switch Bluetooth on if it is off.
 */
@Composable
fun rememberMeshTurnOn(): MeshTurnOn {
    // The context is captured by goOn and by the permission check in the launcher callback.
    val ctx = LocalContext.current
    // Whether the in-app explainer is shown; it always comes before the system permission dialog.
    val sheet = remember { mutableStateOf(false) }
    // Set when the system dialog returns without the permissions Mesh needs, and cleared by goOn.
    // The caller reads it as MeshTurnOn's denied flag.
    val needPerms = remember { mutableStateOf(false) }
    // The result code is never inspected; returning to the app is the only event used here.
    val btLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Called whichever way the system dialog went.
        Mesh.foreground()
    }
    // Order matters here: the denial flag is cleared, the mesh flag is set, and only then is
    // Bluetooth checked. So the mesh stays enabled even if the user declines the Bluetooth prompt.
    fun goOn() {
        needPerms.value = false
        Mesh.enabled = true
        // If launching the system Bluetooth request throws, runCatching swallows the error and the
        // mesh stays enabled without a prompt.
        if (!Mesh.bluetoothOn(ctx)) runCatching {
            btLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        }
    }
    // The per-permission result map is ignored. Mesh.hasPermissions is checked again instead, so a
    // partial grant counts as denied whenever Mesh still reports missing permissions.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (Mesh.hasPermissions(ctx)) goOn() else needPerms.value = true
    }
    // The sheet is composed inside this helper, so every screen that calls rememberMeshTurnOn also
    // hosts the explainer.
    if (sheet.value) {
        MeshPermissionSheet(
            onDismiss = { sheet.value = false },
            onAllow = {
                sheet.value = false
                permLauncher.launch(Mesh.requiredPermissions())
            })
    }
    // Keyed on the context and the Bluetooth launcher, so the returned lambda is rebuilt if either
    // changes. It reads sheet and goOn from the enclosing scope.
    val turnOn = remember(ctx, btLauncher) {
        {
            // With the permissions already held, the explainer is skipped and the mesh turns on
            // straight away.
            if (!Mesh.hasPermissions(ctx)) sheet.value = true else goOn()
        }
    }
    // A new MeshTurnOn is built on every composition. Because it reads needPerms.value here, the
    // caller recomposes when a denial is recorded or cleared.
    return MeshTurnOn(turnOn, needPerms.value)
}

@Composable
private fun MeshPermissionSheet(onDismiss: () -> Unit, onAllow: () -> Unit) {
    // The close action and the "later" link below both call onDismiss, so either way the sheet
    // closes and no request is made.
    sheetBox(stringResource(R.string.mesh_perm_title), Sha.pp, onClose = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Three heading and body pairs, drawn the same way as the background-mode explainer
            // further down.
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
            // Before API 31, Android ties Bluetooth scanning to the location permission, so an
            // extra note about it is shown on those versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                Text(stringResource(R.string.mesh_perm_location),
                    style = Sha.mono(9f), color = Sha.ppDim)
            Spacer(Modifier.height(4.dp))
            LineText(stringResource(R.string.mesh_perm_allow),
                style = Sha.mono(12f, FontWeight.ExtraBold),
                modifier = Modifier.fillMaxWidth().background(Sha.pp, Sha.shape)
                    .clickableNoRipple(stringResource(R.string.mesh_perm_allow)) {
                        // onAllow closes the sheet and starts the system permission dialog, so
                        // this tap is what leads to goOn or to a recorded denial.
                        Haptics.tap(); onAllow()
                    }.padding(vertical = 13.dp),
                color = Sha.bg, align = TextAlign.Center)
            LineText(stringResource(R.string.mesh_perm_later),
                style = Sha.mono(10f, FontWeight.ExtraBold),
                modifier = Modifier.fillMaxWidth()
                    .clickableNoRipple(stringResource(R.string.mesh_perm_later), onDismiss)
                    .padding(vertical = 8.dp),
                color = Sha.ppDim, align = TextAlign.Center)
        }
    }
}

// Tapping the title copies the report to the clipboard and shows a "copied" label for two seconds.
@Composable
fun DiagnosticsCopyRow(title: String, caption: String, report: () -> String) {
    val context = LocalContext.current
    var copied by remember { mutableStateOf(false) }
    // The effect restarts each time copied changes. When it is true, it waits two seconds and
    // resets it; the reset restarts the effect again, which then does nothing. Taps made while
    // copied is already true do not restart the timer, because the key has not changed.
    LaunchedEffect(copied) {
        if (copied) {
            delay(2_000)
            copied = false
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        LineText(
            if (copied) stringResource(R.string.blk_copied_3) else title,
            Sha.mono(9f, FontWeight.ExtraBold),
            Sha.pp,
            Modifier
                .border(1.dp, Sha.pp.copy(alpha = 0.6f), Sha.shape)
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .clickableNoRipple {
                    // The safe cast yields null if the service is unavailable. In that case the
                    // tap does nothing: no copy, no haptic and no label change.
                    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    if (manager != null) {
                        // report() is only called here, on tap. Running it inside runCatching
                        // contains any exception it or setPrimaryClip throws.
                        runCatching {
                            manager.setPrimaryClip(ClipData.newPlainText("diagnostics", report()))
                        }
                        Haptics.tap()
                        copied = true
                    }
                },
        )
        Text(caption, style = Sha.mono(7f), color = Sha.faint)
    }
}

@Composable
private fun MeshBackgroundRows() {
    val context = LocalContext.current
    // background is the mode the user asked for, backgroundRunning is whether the service is
    // actually up, and backgroundAutoStopped is set when the system stopped it.
    val background by Mesh.background.collectAsState()
    val bgRunning by Mesh.backgroundRunning.collectAsState()
    val bgAutoStopped by Mesh.backgroundAutoStopped.collectAsState()

    // The mode's explainer drawer.
    var sheetOpen by remember { mutableStateOf(false) }

    // The notification permission is asked for before the service starts.
    // Set once that request has been answered.
    val askedPermission = remember { mutableStateOf(false) }
    // Whatever the user answers, the callback turns the mode on and marks the request as answered,
    // so a refusal is surfaced only through the failure line below.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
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
        onToggle = {
            Haptics.tap()
            if (background) {
                // Turning off also closes the explainer, in case it was still open.
                Mesh.setBackground(context, false)
                sheetOpen = false
            } else {
                // Turning on only opens the explainer. The service is started from its button
                // through turnOn.
                sheetOpen = true
            }
        },
    )

    // Status line: a warning when the system stopped the service the user turned on,
    // an error when it was asked for but isn't running.
    val notice = when {
        // The auto-stopped case is checked first, so the failure line appears only when the system
        // has not reported a stop.
        background && bgAutoStopped ->
            stringResource(R.string.mesh_bg_stopped) to Sha.warn
        // Gated on askedPermission, so a mode saved as on from earlier shows no failure until a
        // start has been attempted in this composition.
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
                            // The sheet closes before the permission dialog can appear, and the
                            // result arrives through notifLauncher's callback.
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
    // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions, or when it
    // is already granted, the service starts at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED
    ) {
        // The mode is turned on later, in notifLauncher's result callback.
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        Mesh.setBackground(context, true)
        askedPermission.value = true
    }
}

// Tap on the background row: turns it off when on, otherwise asks first.
private fun onBackgroundRowTap(
    ctx: Context,
    backgroundOn: State<Boolean>,
    askEnable: MutableState<Boolean>,
) {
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
    // Only quietMs is used from the snapshot. While it is above zero, a warning line sits under
    // the row.
    val snap by Mesh.statusSnapshot.collectAsState()
    SetRow(
        title = stringResource(R.string.mesh_newid_title),
        subtitle = stringResource(R.string.mesh_newid_sub),
        color = Sha.warn,
        onClick = { confirming = true },
    )
    if (snap.quietMs > 0) {
        Text(
            stringResource(R.string.mesh_newid_quiet),
            color = Sha.warn,
            style = Sha.mono(8f, FontWeight.ExtraBold),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
        )
    }
    if (confirming) {
        // The dialog closes first, then Mesh.newIdentity runs on a new plain thread. Its result
        // and any error are not passed back to this row.
        MeshNewIdentityConfirm(
            onClose = { confirming = false },
            onGo = {
                confirming = false
                // Runs off the main thread.
                Thread { Mesh.newIdentity(ctx) }.start()
            },
        )
    }
}

@Composable
private fun MeshClearHistoryRow() {
    var confirming by remember { mutableStateOf(false) }
    SetRow(
        title = stringResource(R.string.mesh_history_clear),
        subtitle = stringResource(R.string.mesh_history_clear_sub),
        color = Sha.danger,
        onClick = { confirming = true },
    )
    if (confirming) {
        // Tapping outside the dialog or pressing back cancels, just like the cancel button.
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
                        t = stringResource(R.string.mesh_history_cancel),
                        color = Sha.ppDim,
                        modifier = Modifier.weight(1f)
                    ) {
                        confirming = false
                    }
                    // Delete calls Mesh.clearHistory directly from the click handler, on the main
                    // thread, then closes the dialog.
                    GButton(
                        t = stringResource(R.string.mesh_history_delete),
                        color = Sha.danger,
                        modifier = Modifier.weight(1f),
                        filled = true
                    ) {
                        Haptics.tap()
                        Mesh.clearHistory()
                        confirming = false
                    }
                }
            }
        }
    }
}

// Nickname editor: a field capped at 32 characters and a save control that is
// active only when the trimmed draft is non-blank and differs from the saved name.
@Composable
private fun MeshNicknameRow() {
    // If reading the saved nickname throws, the field starts empty. It is read once, when the row
    // enters composition.
    var draft by remember { mutableStateOf(runCatching { Mesh.nickname() }.getOrDefault("")) }
    // saved starts equal to the draft, so the save control is inactive until the user edits the
    // text.
    var saved by remember { mutableStateOf(draft) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        LineText(stringResource(R.string.mesh_nick_title), Sha.mono(9f, FontWeight.ExtraBold), Sha.fg)
        Text(stringResource(R.string.mesh_nick_sub), color = Sha.faint, style = Sha.mono(8f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // take(32) also truncates pasted text: a 40-character paste keeps only its first 32
            // characters.
            BasicTextField(
                value = draft,
                onValueChange = { draft = it.take(32) },
                modifier = Modifier.weight(1f).border(1.dp, Sha.line, Sha.shape).padding(8.dp),
                textStyle = Sha.mono(11f, FontWeight.ExtraBold).copy(color = Sha.fg),
                singleLine = true,
                cursorBrush = SolidColor(Sha.pp),
            )
            Spacer(Modifier.width(8.dp))
            // Example: with saved "Ann", a draft of " Ann " trims to "Ann" and cannot be saved; a
            // draft of "   " is blank and cannot be saved; "Anna" can.
            val canSave = draft.isNotBlank() && draft.trim() != saved
            LineText(
                stringResource(R.string.mesh_nick_save),
                Sha.mono(9f, FontWeight.ExtraBold),
                if (canSave) Sha.bg else Sha.faint,
                modifier =
                    (if (canSave) Modifier.background(Sha.pp, Sha.shape)
                    else Modifier.border(1.dp, Sha.line, Sha.shape))
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                        .clickableNoRipple {
                            // canSave is captured from the composition that built this modifier,
                            // so a tap on the faint control does nothing.
                            if (canSave) {
                                // Mesh.setNickname receives the draft as typed. The local saved
                                // and draft copies are then set to its trimmed form, so the field
                                // shows exactly what the next comparison uses.
                                Mesh.setNickname(draft)
                                saved = draft.trim()
                                draft = saved
                                Haptics.tap()
                            }
                        },
            )
        }
    }
}

/** Blocked peers (id to name), each with an unblock action. */
@Composable
private fun MeshBlockedRows() {
    // A map from peer id to display name. Unblocking updates the flow, and the entry then drops
    // out of this list.
    val blocked by Mesh.blocked.collectAsState()
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        LineText(
            stringResource(R.string.mesh_blocked_title),
            Sha.mono(9f, FontWeight.ExtraBold), Sha.fg
        )
        // An empty map shows the "none" line instead of any rows.
        if (blocked.isEmpty()) {
            Text(stringResource(R.string.mesh_blocked_none),
                color = Sha.faint, style = Sha.mono(8f))
        }
        for ((id, name) in blocked) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Only the first 8 characters of the id are shown after the name, on a single line
                // that takes the remaining width.
                Text(
                    text = "$name · ${id.take(8)}",
                    style = Sha.mono(9f), color = Sha.fg,
                    maxLines = 1, modifier = Modifier.weight(1f)
                )
                // Unblock calls Mesh directly. The row disappears once the blocked flow emits the
                // updated map.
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
    // Eight colors: four from the theme and four fixed ones. The list is rebuilt on every call.
    val palette = listOf(Sha.pp, Sha.hero, Sha.fg, Sha.ppDim,
        Color(0xFF7FB2FF), Color(0xFF6FD3C8), Color(0xFFD49BE8), Color(0xFFB8B0FF))
    // Masking with 0x7FFFFFFF clears the sign bit, so the index is never negative. For a hashCode
    // of -5, the mask gives 2147483643, and 2147483643 % 8 = 3. String.hashCode depends only on
    // the characters, so an id always maps to the same color.
    return palette[(peerID.hashCode() and 0x7FFFFFFF) % palette.size]
}

/**
 * Message times are formatted through localClock.
 */
private fun clock(ms: Long): String = localClock(ms)

@Composable
fun MeshRoom(
    modifier: Modifier = Modifier,
    onPay: (address: String, amountSat: Long, btcText: String) -> Unit,
) {
    // The room reads six Mesh flows. Any emission recomposes the whole room, and the timeline list
    // is keyed by message id.
    val enabled by Mesh.enabledState.collectAsState()
    // Created before the early returns, so the permission sheet it hosts can appear in the off
    // state too.
    val turnOn = rememberMeshTurnOn()
    val status by Mesh.status.collectAsState()
    val peers by Mesh.peers.collectAsState()
    val timeline by Mesh.timeline.collectAsState()
    val unread by Mesh.unread.collectAsState()

    // When this holds a peer id, the private thread with that peer replaces the whole room.
    var sheetPeer by remember { mutableStateOf<String?>(null) }
    var showStatusSheet by remember { mutableStateOf(false) }
    // The room message whose actions sheet is open, or null when none is open.
    var reporting by remember { mutableStateOf<MeshChatMessage?>(null) }
    var showPeopleSheet by remember { mutableStateOf(false) }
    var showPayRequests by remember { mutableStateOf(false) }
    var showNewSheet by remember { mutableStateOf(false) }
    var showVerifyPick by remember { mutableStateOf(false) }
    var composerText by remember { mutableStateOf("") }
    // A pay request the user picked from the nearby list. It is handed to onPay on the next
    // composition.
    var heardPayRequest by remember { mutableStateOf<MeshPayRequests.Heard?>(null) }
    val threads by Mesh.threads.collectAsState()

    // hiddenSpace is always false here. roomState then drives the state card and the composer
    // mode.
    val roomState = MeshM1Ux.roomState(
        enabled = enabled,
        hiddenSpace = false,
        status = status,
        peers = peers.size,
    )

    // The off branch returns early, so none of the room's sheets, list or composer are composed
    // while the mesh is off.
    if (!enabled) {
        // Off state: what the mesh is, one button to turn it on, and where
        // the setting lives.
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(
                    14.dp, Alignment.CenterVertically),
            ) {
                NearbyGlyph(Sha.ppDim, 34.dp)
                Text(
                    stringResource(R.string.mesh_room_off),
                    color = Sha.fg,
                    textAlign = TextAlign.Center,
                    style = Sha.mono(11f),
                )
                LineText(
                    stringResource(R.string.mesh_turn_on),
                    Sha.mono(12f, FontWeight.ExtraBold),
                    Sha.bg,
                    Modifier
                        .heightIn(min = 48.dp)
                        .background(Sha.pp, Sha.shape)
                        .clickableNoRipple(stringResource(R.string.mesh_turn_on)) {
                            // Goes through the same start() path as the settings switch, including
                            // the explainer and the Bluetooth prompt.
                            Haptics.tap(); turnOn.start()
                        }
                        .padding(horizontal = 22.dp, vertical = 15.dp),
                    align = TextAlign.Center,
                )
                // Shown after the Bluetooth permission was denied.
                if (turnOn.denied) {
                    Text(
                        stringResource(R.string.mesh_status_no_permission),
                        color = Sha.danger,
                        textAlign = TextAlign.Center,
                        style = Sha.mono(9f, FontWeight.ExtraBold),
                    )
                }
                // The hint names the settings location using two other string resources as format
                // arguments.
                Text(
                    stringResource(R.string.mesh_room_off_where, stringResource(R.string.settings_title), stringResource(R.string.mesh_page_title)),
                    color = Sha.ppDim,
                    textAlign = TextAlign.Center,
                    style = Sha.mono(9f),
                )
            }
        }
        return
    }

    // Inside a DM thread: it replaces the whole room.
    sheetPeer?.let { peerHex ->
        MeshThread(peerHex, modifier, onBack = { sheetPeer = null })
        // Returning here skips the room and its sheets. Their open flags keep their values and
        // take effect again once onBack clears sheetPeer.
        return
    }
    if (showStatusSheet) {
        MeshStatusSheet(onClose = { showStatusSheet = false })
    }
    reporting?.let { chat ->
        MeshMessageActions(
            nick = chat.senderNickname,
            onMention = { composerText = MeshM1Ux.insertMention(composerText, chat.senderNickname) },
            onPrivate = { sheetPeer = chat.senderPeerID },
            onReport = { Mesh.reportMessage(chat) },
            onBlock = { Mesh.block(chat.senderPeerID) },
            onClose = { reporting = null },
        )
    }
    // Opening a peer closes the people sheet first, so it is not still open when the user comes
    // back from the thread.
    if (showPeopleSheet) {
        MeshPeopleSheet(
            onClose = { showPeopleSheet = false },
            onOpen = { peerHex ->
                showPeopleSheet = false
                sheetPeer = peerHex
            },
        )
    }
    if (showPayRequests) {
        MeshPayRequestSheet(onClose = { showPayRequests = false })
    }
    if (showNewSheet) {
        // The chooser closes before the chosen sheet opens, so only one sheet is shown at a time.
        MeshNewSheet(
            onClose = { showNewSheet = false },
            pick = { choice ->
                showNewSheet = false
                when (choice) {
                    MeshNewChoice.REQUEST -> showPayRequests = true
                    MeshNewChoice.VERIFY -> showVerifyPick = true
                }
            })
    }
    // Verifying in person: pick the peer, then their thread shows the verify card.
    if (showVerifyPick) {
        // The picked peer id becomes sheetPeer, so the next composition shows that peer's thread.
        MeshVerifyPickSheet(onClose = { showVerifyPick = false }, onPicked = {
            showVerifyPick = false
            sheetPeer = it
        })
    }
    // Pay a heard request: remember the requesting peer for the address,
    // then hand over to the regular send path.
    heardPayRequest?.let { heard ->
        MeshTxRelay.notePayTarget(heard.req.address, heard.peer)
        // The request is cleared during composition, before onPay is called, so each pick is
        // handed over once; the next composition sees null.
        heardPayRequest = null
        // The amount is passed both as a satoshi count and as formatted text, matching the onPay
        // parameters.
        onPay(heard.req.address, heard.req.amt, btcShown(heard.req.amt))
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Sha.ink)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Status line, nearby pay requests and the channel row.
            val short = meshStatusShort(status, peers)
            // The color depends on connected peers, not just on any peer being present, so 2 peers
            // with none connected show warn.
            val color = meshStatusColor(status, peers)
            MeshStatusLine(roomState, short, color,
                onOpen = { showStatusSheet = true },
                modifier = Modifier.fillMaxWidth(),
            )
            // Picking a request only stores it in heardPayRequest; the handoff to onPay happens in
            // the block above.
            NearbyPayRequests(onPick = { heardPayRequest = it })
            MeshChannelRow(onNew = { showNewSheet = true }) {
                // Threads with peers that are no longer nearby and not blocked.
                val peerThreads = threads.filterKeys { pid ->
                    peers.none { it.peerID == pid } && !Mesh.isBlockedPeer(pid)
                }
                // Chips are the nearby peers plus threads with peers who are away and not blocked.
                // For example, with 2 nearby peers and 1 away thread, there are 3 chips; if one
                // nearby peer and the away thread are unread, the badge shows 2.
                val chips = peers.map { it.peerID } + peerThreads.keys
                val unreadChips = chips.count { it in unread }
                // The label counts only nearby peers, while the badge can also count unread
                // threads with away peers.
                MeshPill(stringResource(R.string.mesh_room_nearby) + " · " + peers.size,
                    if (unreadChips > 0) unreadChips else 0, filled = true,
                    content = { tint -> NearbyGlyph(tint, 11.dp) },
                    onClick = { showPeopleSheet = true })
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Sha.line),
        )
        // The state card's allow action reuses the same turn-on flow as the off screen.
        MeshStateCard(roomState, onAllow = { turnOn.start() })
        MeshNearbyBanner()
        // Privacy line: persistent, above the input, not dismissible.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Sha.warn.copy(alpha = 0.06f))
                .padding(horizontal = 16.dp, vertical = 5.dp)
                .semantics(mergeDescendants = true) { contentDescription = "" },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OpenLockGlyph(Sha.warn, 11.dp)
            Spacer(Modifier.width(6.dp))
            LineText(
                stringResource(R.string.mesh_room_public_line),
                Sha.mono(8f, FontWeight.ExtraBold),
                Sha.warn,
            )
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Sha.line),
        )

        // Read again whenever enabled or status changes, and empty if the read throws. mentionsMe
        // uses it to find mentions of this user.
        val me = remember(enabled, status) { runCatching { Mesh.nickname() }.getOrDefault("") }
        // Keeps the newest message in view.
        val listState = rememberLazyListState()
        // Keyed on the list size, so a new message scrolls to the last item; a change that keeps
        // the size does not scroll.
        LaunchedEffect(timeline.size) {
            if (timeline.isNotEmpty()) {
                listState.animateScrollToItem(timeline.size - 1)
            }
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (timeline.isEmpty()) {
                // A zero-height item keeps the list non-empty when the timeline is empty.
                item { Box(Modifier.height(0.dp)) }
            }
            // Keying rows by message id keeps each row's state attached to its message as the list
            // grows.
            items(timeline, key = { it.id }) { chat ->
                MeshChatRow(
                    chat, me, peers,
                    onReply = { composerText = "@" + chat.senderNickname + " " },
                    onActions = { reporting = chat },
                )
            }
        }
        // The room state decides the composer mode. HIDDEN draws no composer at all.
        val composerMode = MeshM1Ux.composer(roomState)
        when (composerMode) {
            MeshM1Ux.Composer.HIDDEN -> Unit
            else -> MeshComposer(
                composerText,
                { composerText = it },
                null,
                2000,
                stringResource(
                    when {
                        // Hint priority: the disabled text comes first, then the searching text,
                        // then the normal placeholder.
                        composerMode == MeshM1Ux.Composer.DISABLED -> R.string.m1u_composer_disabled
                        roomState == MeshM1Ux.RoomState.SEARCHING -> R.string.m1u_searching_hint
                        else -> R.string.mesh_room_placeholder
                    }
                ),
                // A disabled composer keeps its hint visible but cannot send.
                composerMode == MeshM1Ux.Composer.ACTIVE,
            ) {
                // The lambda reports true whatever sendPublic does.
                Mesh.sendPublic(it)
                true
            }
        }
    }
}

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun readInput(state: MutableState<String>): String = state.value

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
internal fun readText(state: MutableState<String>): String = state.value

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun readNewChoiceShown(state: MutableState<Boolean>): Boolean = state.value

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun writeNewChoiceShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun readMessage(state: MutableState<MeshChatMessage?>): MeshChatMessage? = state.value

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun writeToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun readVerifyShown(state: MutableState<Boolean>): Boolean = state.value

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun writeVerifyShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun readRequestShown(state: MutableState<Boolean>): Boolean = state.value

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun writeRequestShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun readHeard(state: MutableState<MeshPayRequests.Heard?>): MeshPayRequests.Heard? = state.value

// Inserts a mention of the message's sender into the text input.
@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun onMentionClick(message: MeshChatMessage, state: MutableState<String>) { setMeshRoomText(state, MeshM1Ux.insertMention(readText(state), message.senderNickname)) }

// Closes the chooser and opens the dialog for the chosen action.
@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun onChoice(
    showNewChoice: MutableState<Boolean>,
    showRequest: MutableState<Boolean>,
    showVerify: MutableState<Boolean>,
    choice: MeshNewChoice
) {
    writeNewChoiceShown(showNewChoice, false)
    when (choice) {
        MeshNewChoice.REQUEST -> writeRequestShown(showRequest, true)
        MeshNewChoice.VERIFY -> writeVerifyShown(showVerify, true)
    }
}

@Composable
private fun statusText(status: Mesh.Status): String = when (status) {
    Mesh.Status.OFF -> stringResource(R.string.mesh_status_off)
    Mesh.Status.ON -> stringResource(R.string.mesh_status_searching)
    Mesh.Status.NO_PERMISSION -> stringResource(R.string.mesh_status_no_permission)
    Mesh.Status.BLUETOOTH_OFF -> stringResource(R.string.mesh_status_bt_off)
    Mesh.Status.UNSUPPORTED -> stringResource(R.string.mesh_status_unsupported)
}

@Composable
internal fun MeshLine(
    message: MeshChatMessage,
    deliveryStatus: String? = null,
    statusColor: Color = Sha.faint,
    canMention: Boolean = false,
    showKeyStatus: Boolean = false,
    mentionsMe: Boolean = false,
    onMention: () -> Unit = {},
    onLongPress: () -> Unit = {},
) {
    // Own messages align to the end of the row and others' to the start, and the bubble and its
    // contents follow the same side.
    Row(Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        // A non-null sticker switches the bubble to plain padding and the body to a sticker view.
        val sticker = stickerOf(message.content)
        // Bubble at 82% of the row width, aligned to the sender's side.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.82f)
                .wrapContentWidth(if (message.mine) Alignment.End else Alignment.Start)
                .meshBubble(message.mine, sticker != null)
                .then(
                    if (mentionsMe) Modifier.border(
                        1.dp, Sha.warn.copy(alpha = 0.7f),
                        RoundedCornerShape(12.dp),
                    ) else Modifier
                )
                .meshPress({}, onLongPress),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = if (message.mine) Alignment.End else Alignment.Start,
        ) {
            // The nickname header appears only on other people's messages, and only when the
            // caller allows mentions.
            if (canMention && !message.mine) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tapping the nickname mentions the sender, without a ripple.
                    LineText(
                        message.senderNickname,
                        Sha.mono(9f, FontWeight.ExtraBold),
                        meshInk(message.senderPeerID),
                        Modifier.heightIn(min = 24.dp).clickableNoRipple(
                            stringResource(R.string.m1u_mention, message.senderNickname),
                            onMention,
                        ),
                    )
                    if (mentionsMe) {
                        LineText(
                            stringResource(R.string.m1u_mention_me),
                            Sha.mono(8f, FontWeight.ExtraBold),
                            Sha.warn,
                        )
                    }
                    // Shown while the sender's key is not yet confirmed.
                    if (showKeyStatus) {
                        LineText(
                            stringResource(R.string.mesh_key_unconfirmed),
                            Sha.mono(7f, FontWeight.ExtraBold),
                            Sha.faint,
                        )
                    }
                }
            }
            if (sticker != null) {
                // meshRobotSeed receives message.mine as its sticker flag. Own stickers use
                // meshStickerSeed; others use the sender's fingerprint, or the raw peer id when
                // there is none.
                StickerMessage(
                    sticker,
                    meshRobotSeed(message.mine, message.senderPeerID),
                )
            } else {
                // mentionText highlights mentions in the accent color; the rest of the text uses
                // the foreground color.
                Text(
                    mentionText(message.content, Sha.pp),
                    color = Sha.fg,
                    style = Sha.mono(11f),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LineText(clock(message.timestamp), Sha.mono(7f), Sha.faint)
                // The delivery status is shown only when a caller passes one. The room never does;
                // threads can.
                if (deliveryStatus != null) {
                    LineText(deliveryStatus, Sha.mono(7f, FontWeight.ExtraBold), statusColor)
                }
            }
        }
    }
}

// Seed for a peer's robot avatar: the sticker seed, else the peer's fingerprint, else the raw id.
@Composable
fun meshRobotSeed(sticker: Boolean, peerID: String): String = if (sticker) meshStickerSeed() else (Mesh.fingerprintOf(peerID)
    ?: peerID)

/**
 * composed lets the modifier read theme colors at composition time. The plain style, used for
 * stickers, adds only vertical padding, with no background or border.
 */
fun Modifier.meshBubble(mine: Boolean, plain: Boolean = false): Modifier = composed {
    val pp = Sha.pp
    if (plain) padding(vertical = 2.dp)
    else background(if (mine) pp.copy(alpha = 0.14f) else Sha.ink,
        RoundedCornerShape(12.dp)).border(1.dp,
        if (mine) pp.copy(alpha = 0.35f) else Sha.line,
        RoundedCornerShape(12.dp)).padding(horizontal = 11.dp, vertical = 8.dp)
}

@Composable
fun MeshPill(
    text: String?,
    count: Int = 0,
    filled: Boolean = false,
    color: Color = Sha.pp,
    compact: Boolean = false,
    label: String? = null,
    content: (@Composable (Color) -> Unit)? = null,
    onClick: () -> Unit = {},
) {
    // RoundedCornerShape(50) is 50 percent of the height, so both ends are fully round.
    val shape = RoundedCornerShape(50)
    // Remembered per onClick, so the haptic tap always fires before the caller's action without
    // building a new lambda on every composition.
    val tap = remember(onClick) { { Haptics.tap(); onClick() } }
    // Compact pills are at least 26dp tall and regular ones 30dp. A label gives an accessibility
    // name to icon-only pills, and horizontal padding shrinks from 11dp to 9dp when there is no
    // text.
    Row(Modifier.heightIn(min = if (compact) 26.dp else 30.dp)
        .then(if (filled) Modifier.background(color, shape) else Modifier.border(1.dp,
            color.copy(alpha = 0.55f), shape)).then(if (label != null) Modifier.clickableNoRipple(label,
        tap) else Modifier.clickableNoRipple(tap)).padding(horizontal = if (text == null) 9.dp else 11.dp),
        Arrangement.spacedBy(5.dp),
        Alignment.CenterVertically) {
        // On a filled pill, content uses the background color so it stands out against the fill;
        // an outlined pill uses its own color.
        val fg = if (filled) Sha.bg else color
        content?.invoke(fg)
        text?.let {
            LineText(it, Sha.mono(if (compact) 9f else 10f, FontWeight.ExtraBold), fg)
        }
        // The badge is drawn only for counts above zero.
        if (count > 0) {
            LineText(count.toString(), Sha.mono(8f, FontWeight.ExtraBold), Sha.bg,
                Modifier.background(Sha.warn, RoundedCornerShape(50)).padding(horizontal = 5.dp, vertical = 1.dp))
        }
    }
}

@Composable
fun MeshChannelRow(
    onNew: () -> Unit,
    pills: @Composable () -> Unit = {},
) {
    // The row scrolls sideways, so any number of pills fit, with the "+" pill always last.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        Arrangement.spacedBy(6.dp),
        Alignment.CenterVertically) {
        pills()
        // An icon-only pill, so its accessibility label comes from mesh_a11y_new.
        MeshPill(null, label = stringResource(R.string.mesh_a11y_new),
            content = { tint -> LineText("+", Sha.mono(12f, FontWeight.ExtraBold), tint) },
            onClick = { onNew() })
    }
}

@Composable
private fun meshStatusShort(status: Mesh.Status, peers: List<MeshPeer>): String {
    val n = peers.size
    return when (status) {
        // With 3 peers of which 1 is connected, the nearby-count string is formatted with 3 and
        // with the "direct" plural chosen and filled with 1.
        Mesh.Status.ON -> if (n == 0) stringResource(R.string.mesh_room_looking)
        else stringResource(
            R.string.mesh_room_nearby_count, n,
            pluralStringResource(R.plurals.mesh_direct_n, peers.count { it.isConnected }, peers.count { it.isConnected }),
        )
        Mesh.Status.OFF -> stringResource(R.string.mesh_room_off_short)
        Mesh.Status.NO_PERMISSION -> stringResource(R.string.mesh_room_no_permission)
        Mesh.Status.BLUETOOTH_OFF -> stringResource(R.string.mesh_room_bt_off)
        Mesh.Status.UNSUPPORTED -> stringResource(R.string.mesh_room_unsupported)
    }
}

private fun meshStatusColor(status: Mesh.Status, peers: List<MeshPeer>) = when (status) {
    // Unlike the settings status line, which turns green on any peer, the room turns green only
    // when a peer is directly connected; every other status except OFF is danger.
    Mesh.Status.ON -> if (peers.any { it.isConnected }) Sha.ok else Sha.warn
    Mesh.Status.OFF -> Sha.faint
    else -> Sha.danger
}

/** Small pill shown while the mesh is on and at least one peer is connected. */
@Composable
fun MeshBadge(size: Dp = 8.dp) {
    // The peers flow is collected before the early returns, so this composable always subscribes
    // in the same order.
    val peers by Mesh.peers.collectAsState()
    if (!Mesh.enabled) return
    // The badge appears only while the mesh is on and at least one peer is connected.
    if (peers.none { it.isConnected }) return
    LineText(
        stringResource(R.string.mesh_room_pill),
        style = Sha.mono(7f, FontWeight.ExtraBold),
        color = Sha.ok,
        modifier = Modifier.padding(start = size).border(1.dp, Sha.ok.copy(alpha = 0.70f), Sha.shape).padding(horizontal = 4.dp, vertical = 1.dp),
        letterSpacing = 1.sp,
    )
}

/** Sheet offering the two ways to start a mesh conversation. */
@Composable
fun MeshNewSheet(
    onClose: () -> Unit,
    pick: (MeshNewChoice) -> Unit,
) {
    // Each card closes nothing itself. It calls pick, and the caller decides which sheet to open.
    sheetBox(stringResource(R.string.mesh_new_title), Sha.hero, onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The request option, drawn with an outlined circle in the ok color.
            OptionCard(
                icon = {
                    Box(
                        Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .border(1.5.dp, Sha.ok, CircleShape),
                    )
                },
                color = Sha.ok,
                title = stringResource(R.string.ms_req_open).uppercase(Locale.getDefault()),
                detail = stringResource(R.string.mesh_new_req_detail),
            ) { pick(MeshNewChoice.REQUEST) }
            OptionCard(
                icon = {
                    Box(Modifier.size(width = 18.dp, height = 3.dp).background(Sha.pp))
                },
                color = Sha.pp,
                title = stringResource(R.string.m1u_verify_in_person).uppercase(Locale.getDefault()),
                detail = stringResource(R.string.mesh_new_verify_detail),
            ) { pick(MeshNewChoice.VERIFY) }
        }
    }
}

@Composable
internal fun OptionCard(
    icon: @Composable () -> Unit,
    color: Color,
    title: String,
    detail: String,
    onClick: () -> Unit,
) {
    // The whole card is one click target, with its title as the accessibility label.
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
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // FitText is used for the title; the detail below is plain text.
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
    // Three flows bind the switches and chips. Each toggle writes the inverse value through its
    // Mesh setter.
    val mesh by Mesh.bridgeSwitch.collectAsState()
    val send by Mesh.bridgeSend.collectAsState()
    val fetch by Mesh.bridgeFetch.collectAsState()
    SetSwitchRow(
        stringResource(R.string.m4_bridge_title),
        stringResource(R.string.m4_bridge_sub),
        mesh, maxLines = 5,
        onToggle = { Mesh.setBridge(!mesh) },
    )
    // A row without a click action, used as the heading for the chips below.
    SetRow(stringResource(R.string.m4_send_title), stringResource(R.string.m4_send_sub), maxLines = 4)
    // The selected chip follows the bridgeSend flow, so it updates only after Mesh has stored the
    // choice.
    SetChips(
        listOf(
            MeshM4.SendMode.ANYONE to stringResource(R.string.m4_send_anyone),
            MeshM4.SendMode.VERIFIED to stringResource(R.string.m4_send_verified),
            MeshM4.SendMode.OFF to stringResource(R.string.m4_send_off),
        ),
        selected = send,
        onPick = { Mesh.setBridgeSend(it) },
    )
    SetSwitchRow(
        stringResource(R.string.m4_fetch_title),
        stringResource(R.string.m4_fetch_sub),
        fetch, maxLines = 4,
        onToggle = { Mesh.setBridgeFetch(!fetch) },
    )
}

// State readers and writers used by the mesh room's composables.

private fun setMeshRoomText(state: MutableState<String>, value: String) { state.value = value }
internal fun setMeshRoomMessage(state: MutableState<MeshChatMessage?>, value: MeshChatMessage?) { state.value = value }
internal fun setMeshRoomFilter(state: MutableState<String>, value: String) { state.value = value }
private fun setMeshRoomHeard(state: MutableState<MeshPayRequests.Heard>, value: MeshPayRequests.Heard) { state.value = value }
private fun meshRoomPrivateItems(state: State<Map<String, List<Mesh.PrivateItem>>>) = state.value
internal fun meshThreadOutboxEntries(state: State<List<MeshOutbox.Entry>>) = state.value
private fun meshThreadPrivateItems(state: State<Map<String, List<Mesh.PrivateItem>>>) = state.value
private fun meshThreadPeers(state: State<List<MeshPeer>>) = state.value
private fun meshThreadLastSeen(state: State<Map<String, Long>>) = state.value
private fun setMeshThreadText(state: MutableState<String>, value: String) { state.value = value }
private fun meshThreadContacts(state: State<Map<String, MeshContacts.Contact>>) = state.value
private fun meshBadgePeers(state: State<List<MeshPeer>>) = state.value
private fun meshBridgeRowsFlagA(state: State<Boolean>) = state.value
private fun meshBridgeRowsSendMode(state: State<MeshM4.SendMode>) = state.value
private fun meshBridgeRowsFlagB(state: State<Boolean>) = state.value

/**
 * One room line: the sender's nickname mentions them, a long press opens the message actions, and
 * a sender whose signing key is not yet confirmed is marked.
 */
@Composable
private fun MeshChatRow(
    chat: MeshChatMessage,
    me: String,
    peers: List<MeshPeer>,
    onReply: () -> Unit,
    onActions: () -> Unit,
) {
    // A sender missing from the peer list also counts as unconfirmed; own lines never do.
    val unverifiedKey = !chat.mine &&
        peers.firstOrNull { it.peerID == chat.senderPeerID }?.signingKeyVerified != true
    // Long presses on own lines are ignored, so the actions sheet opens only for other people's
    // messages.
    MeshLine(
        chat,
        canMention = true,
        showKeyStatus = unverifiedKey,
        mentionsMe = MeshM1Ux.mentionsMe(chat.content, me, chat.mine),
        onMention = onReply,
        onLongPress = { if (!chat.mine) onActions() },
    )
}

/**
 * A private (DM) thread with one peer over the mesh: header with the peer's name and block action,
 * the encryption line, the verification card, the sealed lines and the composer.
 */
@Composable
private fun MeshThread(peerId: String, modifier: Modifier, onBack: () -> Unit) {
    val threads by Mesh.threads.collectAsState()
    val peers by Mesh.peers.collectAsState()
    val caps by Mesh.liveCaps.collectAsState()
    val contacts by MeshContacts.verifiedPeers.collectAsState()
    // Kept as a State object rather than unwrapped, and passed as-is to the row builder.
    val outbox = Mesh.outboxState.collectAsState()
    // A peer with no thread yet gets an empty list, which shows the placeholder item.
    val list = threads[peerId] ?: emptyList()
    // Null when the peer is not in the current peer list. The header, relay label and away notice
    // all depend on this.
    val peer = peers.firstOrNull { it.peerID == peerId }
    var menuOpen by remember { mutableStateOf(false) }
    var encOpen by remember { mutableStateOf(false) }
    // Keyed on peerId, so another peer's thread starts with an empty draft.
    var draft by remember(peerId) { mutableStateOf("") }
    if (encOpen) MeshEncryptionSheet(peerId) { encOpen = false }
    // The open thread is marked read as lines arrive; leaving it records that none is open.
    DisposableEffect(peerId) {
        Mesh.openThread(peerId)
        MeshThreadDisposer()
    }
    // Calling openThread again whenever the line count changes marks newly arrived lines read
    // while the thread is on screen.
    LaunchedEffect(list.size) { Mesh.openThread(peerId) }

    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().background(Sha.ink).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LineText(
                "‹", Sha.mono(16f, FontWeight.ExtraBold), Sha.pp,
                Modifier.padding(end = 10.dp).clickableNoRipple(stringResource(R.string.a11y_back), onBack),
            )
            // The dot is green only for a connected peer. A missing peer, or one reached through
            // others, gets the faint dot.
            Box(Modifier.size(6.dp).background(if (peer?.isConnected == true) Sha.ok else Sha.faint, CircleShape))
            Spacer(Modifier.width(6.dp))
            // Falls back to Mesh.nameOf when the peer is not nearby.
            val nick = peer?.nickname ?: Mesh.nameOf(peerId)
            // A verified label shows a check mark and the contact's name in green. An impostor
            // label adds a red warning naming the contact, and any other label shows the nickname
            // in the peer's ink color.
            val label = meshPeerLabel(peerId, nick)
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(
                        R.string.mesh_private_title,
                        if (label is MeshContacts.Label.Verified) "✓ ${label.contact.name}" else nick,
                    ),
                    color = if (label is MeshContacts.Label.Verified) Sha.ok else meshInk(peerId),
                    letterSpacing = 1.sp, maxLines = 1, style = Sha.mono(10f, FontWeight.ExtraBold),
                )
                if (label is MeshContacts.Label.Impostor) {
                    LineText(stringResource(R.string.mv_not_contact, label.contact.name), Sha.mono(8f, FontWeight.ExtraBold), Sha.danger)
                }
            }
            // A peer that is listed but not directly connected is marked as reached through a
            // relay.
            if (peer != null && !peer.isConnected) {
                LineText(stringResource(R.string.mesh_via_relay), Sha.mono(8f), Sha.faint)
            }
            LineText(
                " ⋯", Sha.mono(12f, FontWeight.ExtraBold), Sha.ppDim,
                Modifier.padding(start = 8.dp).clickableNoRipple(stringResource(R.string.mesh_a11y_actions)) { menuOpen = !menuOpen },
            )
        }
        if (menuOpen) {
            Row(
                Modifier.fillMaxWidth().background(Sha.ink).padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The nearby toggle appears only for verified contacts and is keyed by their
                // fingerprint.
                contacts[peerId]?.let { MeshNearbyToggle(it.fingerprint) }
                LineText(
                    stringResource(R.string.mesh_block), Sha.mono(9f, FontWeight.ExtraBold), Sha.danger,
                    Modifier.heightIn(min = 44.dp).border(1.dp, Sha.danger.copy(alpha = 0.6f), Sha.shape)
                        .clickableNoRipple(stringResource(R.string.mesh_block)) {
                            // Blocking also leaves the thread through onBack, so the room is shown
                            // again.
                            Haptics.tap(); Mesh.block(peerId); onBack()
                        }
                        .padding(horizontal = 10.dp, vertical = 12.dp),
                )
            }
        }
        // The whole row opens the encryption sheet, which is drawn at the top of this composable.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                .clickableNoRipple(stringResource(R.string.enc_header)) { Haptics.tap(); encOpen = true },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LineText("${stringResource(R.string.enc_header)} ›", Sha.mono(8f, FontWeight.ExtraBold), Sha.ok)
        }
        // Above 255 bytes a peer takes long private lines.
        val limit = remember(caps, peerId) { Mesh.privateLimit(peerId) }
        Text(
            stringResource(if (limit > 255) R.string.mesh_private_note_long else R.string.mesh_private_note),
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
            color = Sha.faint, letterSpacing = 1.sp, style = Sha.mono(7f, FontWeight.ExtraBold),
        )
        // When the peer is not nearby, a warning line explains that they are away.
        if (peer == null) {
            Text(
                stringResource(R.string.mesh_away_m1),
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
                color = Sha.warn, style = Sha.mono(8f),
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.line))
        val listState = rememberLazyListState()
        // Same rule as in the room: the view scrolls to the newest line only when the count
        // changes.
        LaunchedEffect(list.size) { if (list.isNotEmpty()) listState.animateScrollToItem(list.size - 1) }
        val row = MeshThreadItemContent(list, outbox, peerId)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (list.isEmpty()) item(content = ComposableSingletonsMeshRoom.privateEmpty)
            // Rows are keyed by message id and built from their index by the row function above.
            items(list.size, key = { list[it].message.id }) { i -> row(this, i) }
        }
        // The composer takes the draft, its setter and the per-peer limit, and its send result
        // comes from Mesh.sendPrivate.
        MeshComposer(draft, { draft = it }, limit) { txt -> Mesh.sendPrivate(peerId, txt) }
    }
}
