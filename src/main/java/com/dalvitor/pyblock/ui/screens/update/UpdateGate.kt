/*
 * Draws the app's update prompt from the AppUpdater flows: either nothing, a small banner, or a
 * full-screen gate that blocks the UI behind it. The current AppUpdater.State is mapped to an
 * UpdateGatePolicy.Phase, and UpdateGatePolicy.mode chooses what to show from that phase and a few
 * remembered flags (dismissed version, continued, banner closed). Buttons in the gate call back
 * into AppUpdater (download, cancel, install intent, consumeOpen, dismissFailure), and the new
 * state they produce recomposes this screen. The private helpers below draw notes, buttons, the
 * progress bar and the verification checklist, and turn failure reasons and byte counts into text.
 * A key backup can be started from the gate, and the gate hides itself while that export runs.
 */
package com.dalvitor.pyblock.ui.screens.update

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.update.AppUpdater
import com.dalvitor.pyblock.data.update.UpdateGatePolicy
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletSyncManager
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm
import com.dalvitor.pyblock.ui.screens.wallet.BackupExport
import com.dalvitor.pyblock.ui.screens.wallet.startBackupExport
import com.dalvitor.pyblock.ui.sha.ShaSheetButton
import com.dalvitor.pyblock.ui.theme.MarqueeTitle
import com.dalvitor.pyblock.ui.theme.moduleFrame
import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import kotlinx.coroutines.launch

/**
 * Update prompt: a banner or a full-screen gate, as [UpdateGatePolicy] decides. The gate walks through
 * download, verification and the hand-off to the system installer.
 */
@Composable
fun UpdateGate() {
    val context = LocalContext.current
    val state by AppUpdater.state.collectAsState()
    val open by AppUpdater.openRequest.collectAsState()

    // Not-now marks the specific version dismissed so a newer release re-prompts.
    var dismissedVersionCode by remember { mutableStateOf<Int?>(null) }
    // Set only by the continue-at-risk button and passed to the policy; it lives in remembered
    // state, so it is lost when the gate leaves composition.
    var continued by remember { mutableStateOf(false) }
    // Set by the banner's close button; cleared again by a fresh Failed state or by continuing at
    // risk.
    var bannerDismissed by remember { mutableStateOf(false) }
    // True for the whole backup coroutine, including the vault confirmation; the finally block
    // below resets it even when confirmation is refused.
    var backupStepAside by remember { mutableStateOf(false) }
    // Error text shown under the backup button; each new backup tap clears it first.
    var backupNote by remember { mutableStateOf<String?>(null) }
    // The gate hides while a backup export sheet is showing.
    val backupOpen by BackupExport.request.collectAsState()
    // All remember calls sit above the early returns, so the flags and this scope persist while
    // the gate is hidden and are there again when it reappears.
    val backupScope = rememberCoroutineScope()

    // Check once when the gate enters composition.
    LaunchedEffect(Unit) { AppUpdater.check(context) }

    // An explicit open request clears the dismissal.
    LaunchedEffect(open) { if (open) dismissedVersionCode = null }
    // A fresh failure brings the banner back.
    LaunchedEffect(state) { if (state is AppUpdater.State.Failed) bannerDismissed = false }

    // Null when no release is known. The null case selects the generic heading below and gives a
    // null version code to any dismissal.
    val v = AppUpdater.latest()
    val forced = AppUpdater.isForced
    // Only four states get their own phase; every other one, such as Available, Downloading,
    // Verifying or Ready, counts as OFFER, so a download in progress is judged like a pending
    // offer.
    val phase = when (state) {
        is AppUpdater.State.Idle -> UpdateGatePolicy.Phase.IDLE
        is AppUpdater.State.Checking -> UpdateGatePolicy.Phase.CHECKING
        is AppUpdater.State.UpToDate -> UpdateGatePolicy.Phase.UP_TO_DATE
        is AppUpdater.State.Failed -> UpdateGatePolicy.Phase.FAILED
        else -> UpdateGatePolicy.Phase.OFFER
    }
    // Example: tapping later on version 42 stores 42; a later check that reports 43 makes this
    // false, and the prompt shows again. When v is null and nothing was dismissed, null == null
    // also makes this true.
    val dismissed = v?.latestVersionCode == dismissedVersionCode
    // The policy result is NONE, BANNER or a gate mode; NONE and BANNER both return below, so
    // everything after the banner branch is the full-screen gate.
    val mode = UpdateGatePolicy.mode(phase, v != null, forced, open, dismissed, continued, bannerDismissed)
    // Step aside while a backup export is running or its sheet is open.
    if (mode == UpdateGatePolicy.Mode.NONE || backupStepAside || backupOpen != null) return

    // The banner text depends on whether the state is Failed. Otherwise it shows the same
    // update_unsupported text that the gate shows when forced.
    if (mode == UpdateGatePolicy.Mode.BANNER) {
        // Safe cast: null for any non-Failed state, which selects the non-failure message and
        // detail.
        val failure = state as? AppUpdater.State.Failed
        UpdateBanner(
            message = stringResource(
                if (failure != null) R.string.upd_banner_failed else R.string.upd_banner_unsupported
            ),
            detail = failure?.let { reasonText(it.reason, it.detail) }
                ?: stringResource(R.string.update_unsupported),
            onOpen = { AppUpdater.requestOpen() },
            onDismiss = {
                Haptics.tap()
                bannerDismissed = true
                dismissedVersionCode = v?.latestVersionCode
            },
        )
        // Returning here keeps the banner and the full gate from ever showing together.
        return
    }

    // Escape names are tested by membership ("backup", "continue") further down. Forced counts
    // only while the state is not UpToDate, so an up-to-date result gets the unforced escapes even
    // when isForced is true.
    val escapes = UpdateGatePolicy.escapes(forced && state !is AppUpdater.State.UpToDate)
    // Tap-eater so nothing reaches the UI behind.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)).clickableNoRipple {},
        contentAlignment = Alignment.Center,
    ) {
        // Card with the heading, the state-specific body, then the escape controls in a fixed
        // order: forced warning, backup, continue or later.
        Column(
            Modifier.fillMaxWidth().padding(28.dp)
                .moduleFrame(PyTheme.primary)
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The generic title is used while checking, after an up-to-date result, or when no
            // version is known; the update title appears only when a release is there to announce.
            val heading = when {
                state is AppUpdater.State.UpToDate || state is AppUpdater.State.Checking ||
                    v == null -> R.string.upd_title
                else -> R.string.update_title
            }
            MarqueeTitle(stringResource(heading))
            if (v != null) {
                Spacer(Modifier.height(8.dp))
                // Appends two spaces and the numeric version code in parentheses to the formatted
                // version name, so name and code can both be compared.
                Text(
                    stringResource(R.string.update_version, v.latestVersionName) +
                        "  (${v.latestVersionCode})",
                    color = PyTheme.primary,
                    style = PyType.mono(15f),
                )
            }
            // Binding s lets each branch read that state's fields through a smart cast.
            when (val s = state) {
                is AppUpdater.State.Checking -> Note(stringResource(R.string.upd_checking))
                is AppUpdater.State.UpToDate -> Note(stringResource(R.string.upd_up_to_date))
                is AppUpdater.State.Available -> {
                    val cl = s.v.changelog
                    // Blank changelogs are skipped; long ones scroll inside a box capped at 180dp,
                    // so the download button stays on screen.
                    if (cl.isNotBlank()) {
                        Spacer(Modifier.height(12.dp))
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(max = 180.dp)
                                .verticalScroll(rememberScrollState()),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                cl,
                                color = PyTheme.cyan.copy(alpha = 0.85f),
                                style = PyType.mono(12f),
                            )
                        }
                    }
                    Spacer(Modifier.height(18.dp))
                    // Starting the download moves the state to Downloading; this branch then stops
                    // rendering and the progress branch takes over.
                    Action(stringResource(R.string.update_download)) { AppUpdater.download(context) }
                }
                is AppUpdater.State.Downloading -> {
                    // A retry count above zero replaces the byte progress text with the retry
                    // number.
                    val note = if (s.retry > 0) {
                        stringResource(R.string.upd_retrying, s.retry)
                    } else {
                        stringResource(R.string.upd_downloading, progress(s.done, s.total))
                    }
                    Note(note)
                    Spacer(Modifier.height(10.dp))
                    // Example: 5 MB of 20 MB gives 0.25. An unknown or zero total draws an empty
                    // bar instead of dividing by zero.
                    Bar(if (s.total > 0) s.done.toFloat() / s.total else 0f)
                    Spacer(Modifier.height(10.dp))
                    // Always an exit during a download.
                    Text(
                        stringResource(R.string.upd_cancel),
                        color = PyTheme.primaryDim,
                        style = PyType.mono(12f),
                        modifier = Modifier.clickableNoRipple { Haptics.tap(); AppUpdater.cancel() },
                    )
                }
                is AppUpdater.State.Verifying -> {
                    Note(stringResource(R.string.upd_verifying))
                    // pending = true marks checks that have not passed yet with an ellipsis rather
                    // than a neutral dot.
                    Checks(s.passed, null, pending = true)
                }
                is AppUpdater.State.Ready -> {
                    Note(stringResource(R.string.upd_ready))
                    Checks(s.passed, null, pending = false)
                    Spacer(Modifier.height(16.dp))
                    // Without install permission, the user is sent to the permission screen first;
                    // returning recomposes this branch and shows the install button once
                    // canInstall is true.
                    if (AppUpdater.canInstall(context)) {
                        Action(stringResource(R.string.upd_install)) {
                            // A rejected handoff must never crash the gate.
                            val intent = AppUpdater.installIntent(context)
                            // A null intent makes the tap do nothing. runCatching swallows a start
                            // failure such as a missing activity, and the gate stays in Ready.
                            if (intent != null) runCatching { context.startActivity(intent) }
                        }
                    } else {
                        Text(
                            stringResource(R.string.upd_allow_body),
                            color = PyTheme.primaryDim,
                            style = PyType.mono(11f),
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(10.dp))
                        // FLAG_ACTIVITY_NEW_TASK lets the settings screen start even when this
                        // context is not an Activity; runCatching keeps a failed start from
                        // crashing.
                        Action(stringResource(R.string.upd_allow_btn)) {
                            // A rejected handoff must never crash the gate.
                            runCatching { context.startActivity(AppUpdater.installPermissionIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        }
                    }
                }
                is AppUpdater.State.Failed -> {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        reasonText(s.reason, s.detail),
                        color = PyTheme.danger,
                        style = PyType.mono(12f),
                        textAlign = TextAlign.Center,
                    )
                    // The checklist appears only when verification got somewhere; network or
                    // server failures with no passed or failed check show just the reason line.
                    if (s.failed != null || s.passed.isNotEmpty()) Checks(s.passed, s.failed, false)
                    // The raw detail line appears only for a check failure; for SERVER failures
                    // reasonText already folds the detail into the message.
                    if (s.detail != null && s.failed != null) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            s.detail,
                            color = PyTheme.primaryDim,
                            style = PyType.mono(9f),
                            textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // Retry the download when a version is known, otherwise check again.
                    Action(stringResource(R.string.upd_retry)) {
                        // A failure that still knows the version restarts the download; one that
                        // does not, for example a failed manifest fetch, runs the check again.
                        val vv = s.v
                        if (vv != null) AppUpdater.download(context) else AppUpdater.check(context, true)
                    }
                }
                AppUpdater.State.Idle -> {}
            }
            // This warning uses the same condition that was passed to escapes, so it shows exactly
            // when the forced escape set is in use.
            if (forced && state !is AppUpdater.State.UpToDate) {
                Spacer(Modifier.height(10.dp))
                Text(
                    stringResource(R.string.update_unsupported),
                    color = PyTheme.danger,
                    style = PyType.mono(10f),
                    textAlign = TextAlign.Center,
                )
            }
            // The backup button is present only when the policy offers the "backup" escape.
            if ("backup" in escapes) {
                Spacer(Modifier.height(14.dp))
                // Offer a key backup before updating; the gate steps aside while the export runs.
                ShaSheetButton(stringResource(R.string.upd_backup_keys), PyTheme.primary) {
                    Haptics.tap()
                    backupNote = null
                    backupScope.launch {
                        // Setting this before the vault prompt hides the gate first, so the
                        // confirmation and export sheet are not covered by the black overlay.
                        backupStepAside = true
                        try {
                            val reason = context.getString(R.string.vault_reason_export)
                            // A refused confirmation ends the coroutine early; the finally still
                            // clears backupStepAside and brings the gate back.
                            if (!VaultConfirm.confirm(reason)) return@launch
                            // Wallets must be loaded before WalletStore.wallets is read for the
                            // export.
                            WalletStore.ensureLoaded(context)
                            // Tell the user when the keys could not be read.
                            if (!startBackupExport(context, WalletStore.wallets.value, true) { w ->
                                    WalletSyncManager.getNode(
                                        context.applicationContext, w
                                    ).balanceSats
                                }
                            ) {
                                // A false return from startBackupExport leaves this note visible
                                // under the button until the next tap.
                                backupNote = context.getString(R.string.backup_keys_unreadable)
                            }
                        } finally { backupStepAside = false }
                    }
                }
                // The note is drawn inside the backup block, so it disappears if the policy stops
                // offering the backup escape.
                backupNote?.let { msg ->
                    Text(
                        msg,
                        color = PyTheme.danger,
                        style = PyType.mono(10f),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
            // Only one exit is drawn: continue-at-risk when offered, otherwise the later/close
            // link.
            if ("continue" in escapes) {
                Spacer(Modifier.height(8.dp))
                ShaSheetButton(stringResource(R.string.upd_continue_risk), PyTheme.danger) {
                    Haptics.tap()
                    // Accepting the risk lives only in this state; it is not persisted.
                    continued = true
                    // Clears any earlier banner close, so the banner the policy may show after
                    // continuing is not already suppressed.
                    bannerDismissed = false
                    // Clearing the open request keeps an explicit open from forcing the gate back
                    // immediately.
                    AppUpdater.consumeOpen()
                }
                Text(
                    stringResource(R.string.upd_continue_risk_note),
                    color = PyTheme.faint,
                    style = PyType.mono(9f),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 6.dp),
                )
            } else if (state !is AppUpdater.State.Downloading) {
                Spacer(Modifier.height(10.dp))
                // Close fits an up-to-date or checking screen; any other state shows later, since
                // an offer or failure stays unresolved.
                val exitLabel = when {
                    state is AppUpdater.State.UpToDate || state is AppUpdater.State.Checking -> R.string.upd_close
                    else -> R.string.update_later
                }
                Text(
                    stringResource(exitLabel),
                    color = PyTheme.primaryDim,
                    style = PyType.mono(12f),
                    modifier = Modifier.clickableNoRipple {
                        Haptics.tap()
                        // The order matters little here, but all three steps are needed: the open
                        // request is cleared, a failure is acknowledged in AppUpdater, and the
                        // shown version is marked dismissed. With no version known, a null code is
                        // stored.
                        AppUpdater.consumeOpen()
                        if (state is AppUpdater.State.Failed) AppUpdater.dismissFailure()
                        dismissedVersionCode = v?.latestVersionCode
                    },
                )
            }
        }
    }
}

/** Quiet, non-blocking reminder shown instead of the full gate. */
@Composable
private fun UpdateBanner(
    message: String,
    detail: String,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The outer Box has no click handler, so taps outside the banner row reach the UI behind,
    // unlike the gate's tap-eater.
    Box(
        Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 56.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(PyTheme.bg, PyBox)
                .border(1.dp, PyTheme.warn.copy(alpha = 0.6f), PyBox)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column takes all width not used by the close label, and tapping anywhere on
            // it requests the full gate.
            Column(
                Modifier.weight(1f).clickableNoRipple { Haptics.tap(); onOpen() },
                horizontalAlignment = Alignment.Start,
            ) {
                // Line limits keep the banner to at most three text lines, whatever the reason
                // text or detail length.
                Text(message, color = PyTheme.warn, style = PyType.mono(11f), maxLines = 1)
                Text(detail, color = PyTheme.faint, style = PyType.mono(9f), maxLines = 2)
            }
            Spacer(Modifier.width(10.dp))
            // The haptic for closing comes from the caller's onDismiss, not from this click
            // handler.
            Text(
                stringResource(R.string.upd_close).uppercase(),
                color = PyTheme.primaryDim,
                style = PyType.mono(10f),
                modifier = Modifier.clickableNoRipple { onDismiss() }
                    .padding(6.dp),
            )
        }
    }
}

@Composable
private fun Note(text: String) {
    // The leading spacer is part of Note, so callers place it directly after the previous element
    // without their own gap.
    Spacer(Modifier.height(12.dp))
    Text(text, color = PyTheme.cyan.copy(alpha = 0.85f), style = PyType.mono(12f),
        textAlign = TextAlign.Center)
}

@Composable
private fun Action(text: String, onTap: () -> Unit) {
    // Full-width bordered text used as the gate's primary button; every tap plays the thock haptic
    // before running onTap.
    Text(
        text,
        color = PyTheme.primary,
        style = PyType.mono(16f),
        textAlign = TextAlign.Center,
        letterSpacing = 2.sp,
        modifier = Modifier
            .fillMaxWidth()
            .border(2.dp, PyTheme.primary, RoundedCornerShape(4.dp))
            .clickableNoRipple { Haptics.thock(); onTap() }
            .padding(vertical = 12.dp),
    )
}

@Composable
private fun Bar(frac: Float) {
    Box(
        Modifier.fillMaxWidth().height(6.dp)
            .border(1.dp, PyTheme.primary.copy(alpha = 0.5f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // coerceIn keeps the inner bar within the outline, for example if done briefly exceeds
        // total or the fraction is negative.
        Box(Modifier.fillMaxWidth(frac.coerceIn(0f, 1f)).height(6.dp).background(PyTheme.primary))
    }
}

/**
 * The checks: what passed, in order, plus the one that stopped us.
 *
 * A pass/fail (or pending) mark is carried by TEXT, not colour alone, so the state reads under
 * colour-blindness or monochrome.
 */
@Composable
private fun Checks(passed: List<AppUpdater.Check>, failed: AppUpdater.Check?, pending: Boolean) {
    // With pending = false and no failure, checks that did not pass show a neutral dot, as on the
    // Ready screen.
    Spacer(Modifier.height(12.dp))
    Column(
        Modifier.fillMaxWidth()
            .border(1.dp, PyTheme.line2, RoundedCornerShape(4.dp))
            .padding(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.upd_checks_title),
            color = PyTheme.primaryDim,
            style = PyType.mono(9f),
            letterSpacing = 2.sp,
        )
        Spacer(Modifier.height(6.dp))
        // Rows follow the enum's declaration order, not the order of passed, so every check always
        // gets a row. Passed wins over failed, failed over pending, and pending over the neutral
        // dot.
        for (c in AppUpdater.Check.values()) {
            val (mark, tint) = when {
                c in passed -> "\u2713" to PyTheme.primary
                c == failed -> "\u2717" to PyTheme.danger
                pending -> "\u2026" to PyTheme.primaryDim
                else -> "\u00B7" to PyTheme.primaryDim
            }
            Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                Text(mark, color = tint, style = PyType.mono(12f))
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(checkLabel(c)),
                    color = if (c == failed) PyTheme.danger else PyTheme.fg,
                    style = PyType.mono(11f),
                )
            }
        }
    }
}

/**
 * An exhaustive when expression: adding a Check constant fails to compile until a label is added
 * here.
 */
private fun checkLabel(c: AppUpdater.Check): Int = when (c) {
    AppUpdater.Check.SHA256 -> R.string.upd_check_sha256
    AppUpdater.Check.PACKAGE -> R.string.upd_check_package
    AppUpdater.Check.VERSION -> R.string.upd_check_version
    AppUpdater.Check.SIGNER -> R.string.upd_check_signer
    AppUpdater.Check.SAME_AS_INSTALLED -> R.string.upd_check_same
}

/**
 * Only SERVER uses detail, with "?" when it is null; every other reason maps to a fixed string.
 */
@Composable
private fun reasonText(reason: AppUpdater.Reason, detail: String?): String = when (reason) {
    AppUpdater.Reason.NO_CONNECTION -> stringResource(R.string.upd_err_connection)
    AppUpdater.Reason.SERVER -> stringResource(R.string.upd_err_server, detail ?: "?")
    AppUpdater.Reason.CHECKSUM -> stringResource(R.string.upd_err_checksum)
    AppUpdater.Reason.NOT_OUR_APP -> stringResource(R.string.upd_err_not_ours)
    AppUpdater.Reason.WRONG_SIGNER -> stringResource(R.string.upd_err_signer)
    AppUpdater.Reason.STORAGE -> stringResource(R.string.upd_err_storage)
    AppUpdater.Reason.NO_MANIFEST -> stringResource(R.string.upd_err_manifest)
}

/**
 * Divides by 1024 × 1024, so 5242880 bytes gives "5.0 MB". format follows the default locale, so
 * the decimal separator can be a comma.
 */
private fun progressMb(bytes: Long): String = "%.1f MB".format(bytes / 1048576.0)
/**
 * An unknown total (zero or less) shows only the amount downloaded, for example "3.2 MB" instead
 * of "3.2 MB / 20.0 MB".
 */
private fun progress(done: Long, total: Long): String =
    if (total > 0) "${progressMb(done)} / ${progressMb(total)}" else progressMb(done)
