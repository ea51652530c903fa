/*
 * Runs a one-at-a-time backup PDF export behind an offline gate. A caller posts a Request through
 * BackupExport.start; BackupExportHost collects the StateFlow and shows BackupExportDialog while a
 * request is pending, and the dialog's close path ends it through finish. The dialog tracks
 * connectivity with an OfflineWatch callback plus one-second polling. It enables creation only
 * when the device is offline, two matching passwords have at least 8 characters and any enabled
 * vault is unlocked; backupExportRun then does the work. Any return of connectivity deletes the
 * written file through BackupPdf.cleanup, and once a PDF has been shown it also closes the dialog,
 * clearing the in-memory passwords.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import android.content.Context
import android.content.Intent
import android.net.NetworkCapabilities
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.content.FileProvider
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BackupPdf
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.GuardWindowTouches
import com.dalvitor.pyblock.ui.components.SecureFlag
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.theme.LocalizedApp
import com.dalvitor.pyblock.util.findActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the pending backup export request; [finish] clears it once it has
 * been handled, unless a newer request has replaced it meanwhile.
 */
object BackupExport {
    /**
     * make receives a suggested file name and may return null; finish compares requests by
     * identity, so each start call yields a distinct request even when the lambdas are the same.
     */
    class Request(
        val make: (suggestedName: String) -> File?,
        val onExported: () -> Unit,
    )

    class KeysUnreadable : Exception("keys unreadable")

    /**
     * Null means no export is pending, and the host then renders nothing.
     */
    private val _request = MutableStateFlow<Request?>(null)
    val request: StateFlow<Request?> = _request

    /**
     * Replaces any pending request. The dialog keys all of its remembered state on the request, so
     * a new one starts with blank passwords and no PDF.
     */
    fun start(make: (suggestedName: String) -> File?, onExported: () -> Unit = {}) {
        _request.value = Request(make, onExported)
    }

    /**
     * The identity check keeps a late finish from an older dialog from clearing a newer request:
     * start(A), then start(B), then finish(A) leaves B pending.
     */
    internal fun finish(r: Request) {
        if (_request.value === r) _request.value = null
    }
}

/**
 * True only when the network has the internet capability and is not a VPN.
 */
fun NetworkCapabilities.carriesInternet(): Boolean =
    hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        !hasTransport(NetworkCapabilities.TRANSPORT_VPN)

/** Shares the backup PDF through the app's FileProvider via a chooser. */
fun openBackupPdf(ctx: Context, file: File) {
    // The authority must match a FileProvider declared for the package; getUriForFile throws
    // IllegalArgumentException for a file outside that provider's configured paths.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the chosen app open the content URI without any storage permission
        // of its own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(send, ctx.getString(R.string.wallet_ac_chooser_title))
    // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so that flag
    // is added only when no Activity can be found.
    val act = ctx.findActivity()
    if (act != null) act.startActivity(chooser)
    else ctx.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

@Composable
fun BackupExportHost() {
    val request by BackupExport.request.collectAsState()
    // While nothing is pending the host returns before composing the dialog; onDone ends exactly
    // this request.
    val current = request ?: return
    BackupExportDialog(current) { BackupExport.finish(current) }
}

@Composable
private fun BackupExportDialog(request: BackupExport.Request, onDone: () -> Unit) {
    // The application context is used for the watch, cleanup and vault calls made from coroutines
    // and callbacks; localCtx inside the dialog window serves strings and activity starts.
    val ctx = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // These states are kept as MutableState holders, not only delegates, so that backupExportRun
    // can write them from outside this composable.
    val offlineState = remember(request) { mutableStateOf(false) }
    var offline by offlineState
    val pass1State = remember(request) { mutableStateOf("") }
    var pass1 by pass1State
    val pass2State = remember(request) { mutableStateOf("") }
    var pass2 by pass2State
    var showPw by remember(request) { mutableStateOf(false) }
    val pdfState = remember(request) { mutableStateOf<File?>(null) }
    var pdf by pdfState
    val gateErrorState = remember(request) { mutableStateOf<String?>(null) }
    var gateError by gateErrorState
    val buildingState = remember(request) { mutableStateOf(false) }
    var building by buildingState
    // Set when the network comes back while a PDF exists.
    var wiped by remember(request) { mutableStateOf(false) }
    val vaultEnabled by WalletVault.enabled.collectAsState()
    val vaultUnlocked by WalletVault.unlocked.collectAsState()
    var vaultPw by remember(request) { mutableStateOf("") }
    var vaultPwWrong by remember(request) { mutableStateOf(false) }

    // Clears every per-dialog secret, deletes the PDF and closes the gate.
    fun close() {
        pdf = null
        pass1 = ""
        pass2 = ""
        vaultPw = ""
        BackupPdf.cleanup(ctx)
        onDone()
    }

    val watch = remember(request) {
        // The callback receives true when offline. Regaining a network deletes any written file at
        // once, but sets wiped only when a PDF was already shown, so before creation the dialog
        // stays open and just marks the offline step red.
        OfflineWatch(ctx) { off ->
            offline = off
            if (!off) {
                BackupPdf.cleanup(ctx)
                if (pdf != null) wiped = true
            }
        }
    }
    // The watch starts on entry and stops when the request changes or the dialog leaves
    // composition; cleanup in onDispose removes the file even when close() never ran.
    DisposableEffect(request) {
        watch.start()
        onDispose {
            watch.stop()
            BackupPdf.cleanup(ctx)
        }
    }

    // Once the network is back after a PDF exists, wipe everything and close.
    LaunchedEffect(wiped) {
        if (wiped) close()
    }

    // Polls the network once a second in addition to the watch callback.
    LaunchedEffect(request) {
        // The loop ends only when this effect is cancelled by a request change or by leaving
        // composition. It catches missed callbacks: a reconnect at 3.2 s is seen at the 4 s tick
        // at the latest.
        while (true) {
            delay(1000)
            val off = watch.isOfflineNow()
            offline = off
            if (!off) {
                BackupPdf.cleanup(ctx)
                if (pdf != null) wiped = true
            }
        }
    }

    Dialog(
        onDismissRequest = { if (!building) close() },
        properties = DialogProperties(
            dismissOnBackPress = true, dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    ) {
        // The dialog runs in its own window; LocalizedApp re-applies the app's
        // language override inside it.
        LocalizedApp {
        SecureFlag()
        GuardWindowTouches()
        val localCtx = LocalContext.current
        val offlineLabel = stringResource(if (offline) R.string.backup_gate_offline_ok else R.string.backup_gate_online)
        val pdfReadyNote = stringResource(R.string.backup_gate_encrypted_note)
        val offlineNote = stringResource(R.string.backup_gate_offline_note)
        val stepPasswordLabel = stringResource(R.string.backup_gate_step_password)
        val passwordNote = stringResource(R.string.backup_gate_password_note)
        val pwHint = stringResource(R.string.backup_gate_pw_hint)
        val pwRepeatHint = stringResource(R.string.backup_gate_pw_repeat_hint)
        val pwHideLabel = stringResource(R.string.backup_gate_pw_hide)
        val pwShowLabel = stringResource(R.string.backup_gate_pw_show)
        val pwMismatchNote = stringResource(R.string.backup_gate_pw_mismatch)
        val pwShortNote = stringResource(R.string.backup_gate_pw_short)
        val createLabel = stringResource(R.string.backup_gate_create)
        val scroll = rememberScrollState()
        // This is false when no vault is enabled, so the unlock section appears only for an
        // enabled, locked vault.
        val vaultLocked = vaultEnabled && !vaultUnlocked
        // Creating requires being offline, a confirmed password of at least 8 characters
        // and an unlocked vault.
        val canCreate = offline && pass1.length >= 8 && pass1 == pass2 && !building && !vaultLocked
        Column(
            Modifier.fillMaxWidth().background(Sha.bg).border(1.dp, Sha.pp, Sha.shape).padding(20.dp)
                .heightIn(max = 640.dp).verticalScroll(scroll),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.backup_gate_title), color = Sha.pp, style = Sha.mono(15f),
                    letterSpacing = 2.sp, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                Text("✕", color = Sha.ppDim, style = Sha.mono(18f, FontWeight.ExtraBold),
                    modifier = Modifier.clickableNoRipple { if (!building) close() })
            }
            Spacer(Modifier.height(14.dp))

            // The local copy smart-casts the delegated state to non-null; once a PDF exists, the
            // offline and password steps are replaced by the open and close actions.
            val doneFile = pdf
            if (doneFile != null) {
                Text(pdfReadyNote, color = Sha.ppDim, style = Sha.mono(10f))
                Spacer(Modifier.height(14.dp))
                GateButton(stringResource(R.string.backup_gate_open), true) {
                    // The dialog window's context is passed so findActivity can locate an Activity
                    // before the new-task fallback is needed.
                    openBackupPdf(localCtx, doneFile)
                }
                Spacer(Modifier.height(8.dp))
                // Closing here deletes the PDF and ends the request even while building, unlike
                // the ✕ and back press.
                Text(stringResource(R.string.backup_gate_close), color = Sha.ppDim, style = Sha.mono(11f),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clickableNoRipple { close() })
            } else {
                // ── Step 1: the device must be offline.
                Text(stringResource(R.string.backup_gate_step_offline), color = Sha.pp, style = Sha.mono(11f),
                    letterSpacing = 2.sp)
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).background(if (offline) Sha.pp else Sha.danger, CircleShape))
                    Spacer(Modifier.width(10.dp))
                    Text(
                        offlineLabel,
                        color = if (offline) Sha.pp else Sha.danger,
                        style = Sha.mono(11f),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(offlineNote, color = Sha.ppDim, style = Sha.mono(9f))
                Spacer(Modifier.height(18.dp))

                // ── Step 2: the backup password.
                Text(stepPasswordLabel, color = Sha.pp, style = Sha.mono(11f),
                    letterSpacing = 2.sp)
                Spacer(Modifier.height(8.dp))
                Text(passwordNote, color = Sha.ppDim, style = Sha.mono(9f))
                Spacer(Modifier.height(10.dp))
                // Each edit clears gateError, so a stale still-online message disappears as soon
                // as the user types.
                PassField(pass1, pwHint, showPw) { pass1 = it; gateError = null }
                Spacer(Modifier.height(8.dp))
                PassField(pass2, pwRepeatHint, showPw) { pass2 = it; gateError = null }
                Spacer(Modifier.height(8.dp))
                Text(
                    if (showPw) pwHideLabel else pwShowLabel,
                    color = Sha.pp, style = Sha.mono(10f),
                    modifier = Modifier.clickableNoRipple { showPw = !showPw },
                )
                // The mismatch note shows only after the repeat field has text, and the short note
                // only after the first field has text, so empty fields show no warnings.
                if (pass2.isNotEmpty() && pass1 != pass2) {
                    Spacer(Modifier.height(6.dp))
                    Text(pwMismatchNote, color = Sha.danger, style = Sha.mono(9f))
                }
                if (pass1.isNotEmpty() && pass1.length < 8) {
                    Spacer(Modifier.height(6.dp))
                    Text(pwShortNote, color = Sha.pp, style = Sha.mono(9f))
                }

                if (vaultLocked) {
                    Spacer(Modifier.height(18.dp))
                    Text(stringResource(R.string.backup_gate_vault_locked), color = Sha.pp, style = Sha.mono(10f))
                    Spacer(Modifier.height(8.dp))
                    PassField(
                        vaultPw,
                        stringResource(R.string.vault_pw_placeholder),
                        false,
                        if (vaultPwWrong) Sha.danger else null,
                    ) { vaultPw = it; vaultPwWrong = false }
                    if (vaultPwWrong) {
                        Spacer(Modifier.height(6.dp))
                        Text(stringResource(R.string.vault_err_wrong_password), color = Sha.danger, style = Sha.mono(9f))
                    }
                    Spacer(Modifier.height(8.dp))
                    GateButton(
                        stringResource(if (building) R.string.vault_btn_unlocking else R.string.backup_gate_unlock),
                        vaultPw.isNotEmpty() && !building,
                    ) {
                        // Reusing building as the busy flag also disables create, ✕ and back press
                        // while the unlock runs.
                        building = true
                        scope.launch {
                            val ok = WalletVault.unlock(ctx, vaultPw)
                            building = false
                            // Success clears the typed vault password; failure keeps it and turns
                            // the border red until the next edit resets vaultPwWrong.
                            if (ok) vaultPw = "" else vaultPwWrong = true
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))
                GateButton(createLabel, canCreate) {
                    gateError = null
                    // Re-verify the network right at the moment of creation: the callback may
                    // not have fired yet.
                    if (!watch.isOfflineNow()) {
                        // Setting offline to false drops canCreate and turns the step indicator
                        // red at once, without waiting for the next poll.
                        offline = false
                        gateError = localCtx.getString(R.string.backup_gate_still_online)
                        Haptics.error()
                        return@GateButton
                    }
                    // The password is read into a val before launching, so edits made while the
                    // coroutine runs do not change what is passed.
                    val pw = pass1
                    building = true
                    scope.launch {
                        // The request builds the PDF off the main thread, checks the network again
                        // and opens the file only while still offline.
                        backupExportRun(localCtx, watch, ctx, request, pw, buildingState,
                            gateErrorState, offlineState, pass1State, pass2State, pdfState)
                    }
                }
                if (gateError != null) {
                    Spacer(Modifier.height(8.dp))
                    // The empty-string fallback only satisfies the nullable type of the delegated
                    // read; this branch runs only when gateError is set.
                    Text(gateError ?: "", color = Sha.danger, style = Sha.mono(10f))
                }
            }
        }
        }
    }
}

@Composable
private fun PassField(
    value: String,
    placeholder: String,
    visible: Boolean,
    errorColor: androidx.compose.ui.graphics.Color? = null,
    onValueChange: (String) -> Unit,
) {
    Box(
        Modifier.fillMaxWidth()
            .border(1.dp, errorColor ?: Sha.pp.copy(alpha = 0.5f), Sha.shape).padding(12.dp),
    ) {
        if (value.isEmpty()) {
            Text(placeholder, color = Sha.ppDim, style = Sha.mono(12f))
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = Sha.mono(13f).copy(color = Sha.pp),
            cursorBrush = SolidColor(Sha.pp),
            singleLine = true,
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun GateButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Text(
        text, color = if (enabled) Sha.bg else Sha.ppDim, style = Sha.mono(13f),
        textAlign = androidx.compose.ui.text.style.TextAlign.Center, letterSpacing = 1.sp,
        modifier = Modifier.fillMaxWidth()
            .then(if (enabled) Modifier.background(Sha.pp) else Modifier.border(1.dp, Sha.ppDim.copy(alpha = 0.5f), Sha.shape))
            .padding(vertical = 13.dp)
            .clickableNoRipple { if (enabled) onClick() },
    )
}
