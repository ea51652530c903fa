package com.dalvitor.pyblock.ui.screens.vault

import com.dalvitor.pyblock.data.wallet.SpendAuthorization
import com.dalvitor.pyblock.data.wallet.WalletVault
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.GuardWindowTouches
import com.dalvitor.pyblock.ui.components.LockGlyph
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.LocalizedApp
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import kotlinx.coroutines.launch

/**
 * The vault's app-wide approval gate. A single pending [Request] is exposed through [request];
 * the UI shows it and resolves it with [answer].
 *
 * [authorize]/[authorizeAll] issue signing grants after consent; [confirm] gates actions that
 * have nothing to sign. Without a screen lock, signing is refused.
 */
object VaultConfirm {

    /** A pending prompt: an action plus why. [payment] is false for plain confirmations. */
    class Request(
        val reason: String,
        val done: CompletableDeferred<Boolean>,
        val device: Boolean = false, // confirm with the device lock instead of the vault password
        val noLock: Boolean = false, // no screen lock: the prompt only explains the refusal
        val payment: Boolean = true, // a signing authorization rather than a plain confirmation
    )

    private val _request = MutableStateFlow<Request?>(null)
    val request: StateFlow<Request?> = _request

    /** Whether any wallet exists; with none, [confirm] passes without a prompt. */
    @Volatile
    var hasWallets: () -> Boolean = { true }

    /** Whether the phone has a screen lock (biometric · PIN · pattern · password). Injected by
     *  the app so this stays Android-free; without it signing is refused ([authorizeAll]). */
    @Volatile
    var deviceSecure: () -> Boolean = { false }

    /**
     * Gate where there is nothing to sign — viewing the recovery phrase, exporting a key.
     * Returns whether the holder authenticated.
     */
    suspend fun confirm(reason: String): Boolean {
        // Vault password first; with no wallet there is nothing to protect; otherwise the device
        // lock, and without one the action is refused.
        return when (confirmPlan(WalletVault.enabled.value, hasWallets(), deviceSecure())) {
            ConfirmPlan.PASS -> true
            ConfirmPlan.PASSWORD -> ask(Request(reason, CompletableDeferred(), payment = false))
            ConfirmPlan.DEVICE ->
                ask(Request(reason, CompletableDeferred(), device = true, payment = false))
            // The prompt only explains the refusal, so its answer is ignored and the result is
            // always false.
            ConfirmPlan.REFUSE -> { ask(Request(reason, CompletableDeferred(), noLock = true, payment = false)); false }
        }
    }

    internal enum class ConfirmPlan { PASS, PASSWORD, DEVICE, REFUSE }

    /**
     * The order matters: a set password wins even with no wallets. With no password, no wallets
     * passes before the lock is checked, e.g. (false, false, false) gives PASS.
     */
    internal fun confirmPlan(passwordSet: Boolean, hasWallets: Boolean, deviceSecure: Boolean): ConfirmPlan = when {
        passwordSet -> ConfirmPlan.PASSWORD
        !hasWallets -> ConfirmPlan.PASS
        deviceSecure -> ConfirmPlan.DEVICE
        else -> ConfirmPlan.REFUSE
    }

    // ── Signing authorization: consent → per-signature grant ──

    /** Issue ONE signing grant after the user consents for [reason], or null if refused.
     *  null = the host signs nothing. */
    suspend fun authorize(reason: String, purpose: SpendAuthorization.Purpose): SpendAuthorization.Token? =
        authorizeAll(reason, listOf(purpose))?.single()

    /**
     * One-tap authorization for a whole batch: one grant per purpose, or null to sign nothing.
     */
    suspend fun authorizeAll(
        reason: String, purposes: List<SpendAuthorization.Purpose>,
    ): List<SpendAuthorization.Token>? {
        // An empty batch is refused without any prompt.
        if (purposes.isEmpty()) return null
        // The screen-lock gate comes before the vault password, so signing is refused without a
        // screen lock even when the vault is enabled.
        if (!gateAllows(deviceSecure())) {
            ask(Request(reason, CompletableDeferred(), noLock = true))
            return null
        }
        // Vault password when the vault is enabled, otherwise the device lock.
        val approved = if (WalletVault.enabled.value) ask(Request(reason, CompletableDeferred()))
            else ask(Request(reason, CompletableDeferred(), device = true))
        // Issues one grant per purpose in the same order, so the single purpose in authorize
        // yields exactly one token.
        return if (approved) purposes.map { SpendAuthorization.issue(it) } else null
    }

    private suspend fun ask(r: Request): Boolean {
        // Supersede any in-flight prompt: it resolves denied, so exactly one prompt is ever
        // on screen and no waiter is orphaned.
        _request.value?.done?.complete(false)
        _request.value = r
        // Clears only its own request, so a prompt that superseded it stays on screen, including
        // when the await is cancelled.
        try { return r.done.await() } finally { if (_request.value === r) _request.value = null }
    }

    internal fun answer(r: Request, ok: Boolean) {
        // Completing an already-resolved request does nothing, so a late answer to a superseded
        // prompt cannot change its outcome.
        r.done.complete(ok)
        if (_request.value === r) _request.value = null
    }

    /** Gate decision: signing is allowed only when the phone has a screen lock. */
    internal fun gateAllows(deviceSecure: Boolean): Boolean = deviceSecure
}

/**
 * Square dialog frame (magenta border on bg) that gates a pending vault
 * confirm behind the app password.
 *
 * Resolves the pending confirm via [VaultConfirm.answer].
 * Wrong password shows an inline error and stays open for retry.
 */
@Composable
fun VaultConfirmHost() {
    val req by VaultConfirm.request.collectAsState()
    val active = req ?: return    // nothing to render when no confirm pending

    // No screen lock at all: refuse and explain.
    if (active.noLock) {
        ScreenLockNeeded(active)
        return
    }
    // Checked after noLock, so a missing screen lock always wins over a device-credential request.
    if (active.device) {
        // Device credential requested instead of the app password.
        SpendDeviceCheck(active)
        return
    }

    val scope = rememberCoroutineScope()
    // Keyed on active so a new request starts with an empty field and no stale error or busy flag.
    var pw by remember(active) { mutableStateOf("") }
    var wrong by remember(active) { mutableStateOf(false) }
    var busy by remember(active) { mutableStateOf(false) }

    Dialog(
        onDismissRequest = { if (!busy) VaultConfirm.answer(active, false) },
        // Secure window: keeps the password out of screenshots and recents.
        properties = DialogProperties(
            dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    ) {
        // The dialog has its own window: re-apply localization and the touch guard.
        LocalizedApp {
        GuardWindowTouches()
        val ctx = LocalContext.current
        Column(
            Modifier
                .fillMaxWidth()
                .background(PyTheme.bg)
                .border(1.dp, PyTheme.magenta, RectangleShape)
                .padding(20.dp)
        ) {
            // Header: glyph + LABEL + ✕
            Row(verticalAlignment = Alignment.CenterVertically) {
                LockGlyph(PyTheme.magenta, 14.dp)
                Spacer(Modifier.padding(start = 8.dp))
                Text(
                    stringResource(R.string.vault_confirm_title),
                    modifier = Modifier.weight(1f),
                    color = PyTheme.magenta,
                    letterSpacing = 2.sp,
                    style = PyType.mono(14f),
                )
                Text(
                    "✕",
                    modifier = Modifier.clickableNoRipple {
                        // Same busy guard as the dismiss handler, so closing mid-verify is
                        // ignored.
                        if (!busy) VaultConfirm.answer(active, false)
                    },
                    color = PyTheme.primaryDim,
                    style = PyType.mono(18f),
                )
            }

            Spacer(Modifier.height(10.dp))

            // Desc strip
            Text(
                active.reason,
                color = PyTheme.primary,
                style = PyType.mono(10f),
            )

            Spacer(Modifier.height(14.dp))

            // Password input
            val borderColor = if (wrong) PyTheme.danger else PyTheme.primary.copy(alpha = 0.5f)
            Box(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, borderColor, RectangleShape)
                    .padding(12.dp)
            ) {
                // The placeholder sits under the transparent text field in the same Box and
                // disappears on the first character.
                if (pw.isEmpty()) {
                    Text(
                        stringResource(R.string.vault_pw_placeholder),
                        color = PyTheme.primaryDim,
                        style = PyType.mono(13f),
                    )
                }
                BasicTextField(
                    value = pw,
                    onValueChange = { pw = it; wrong = false },
                    singleLine = true,
                    textStyle = PyType.mono(13f).copy(color = PyTheme.cyan),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        autoCorrectEnabled = false,
                    ),
                    cursorBrush = SolidColor(PyTheme.cyan),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            if (wrong) {
                Spacer(Modifier.height(6.dp))
                Text(
                    stringResource(R.string.vault_err_wrong_password),
                    color = PyTheme.danger,
                    style = PyType.mono(9f),
                )
            }

            Spacer(Modifier.height(14.dp))

            // Submit
            val ready = pw.isNotEmpty() && !busy
            // Enabled only with a non-empty password and no verify running. The filled magenta
            // background marks the enabled state.
            Text(
                text = if (busy) stringResource(R.string.vault_btn_unlocking) else stringResource(R.string.vault_confirm_button),
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (ready) Modifier.background(PyTheme.magenta)
                        else Modifier.border(1.dp, PyTheme.primaryDim, RectangleShape)
                    )
                    .clickableNoRipple {
                        if (!ready) return@clickableNoRipple
                        // Set busy before launching, so a second tap can't start a parallel
                        // verify. It also disables dismiss, the ✕ and Cancel until the result
                        // lands.
                        busy = true
                        // Snapshot the submitted text. The field still accepts typing while busy,
                        // so reading pw inside the coroutine could verify a different value.
                        val typed = pw
                        scope.launch {
                            // Passes the application context rather than the dialog's context into
                            // the suspended verify.
                            val ok = WalletVault.verify(ctx.applicationContext, typed)
                            // Cleared before answering, so the error path leaves the dialog usable
                            // for a retry.
                            busy = false
                            if (ok) {
                                pw = ""
                                Haptics.tap()
                                VaultConfirm.answer(active, true)
                            } else {
                                wrong = true
                                // Clearing the field makes ready false, so a wrong password must
                                // be retyped before another attempt.
                                pw = ""
                                Haptics.error()
                            }
                        }
                    }
                    .padding(vertical = 12.dp),
                color = if (ready) PyTheme.bg else PyTheme.primaryDim,
                letterSpacing = 1.sp,
                style = PyType.mono(13f),
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(8.dp))

            // Cancel
            Text(
                stringResource(R.string.wallet_cancel),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .clickableNoRipple {
                        // Cancel is likewise ignored while busy.
                        if (!busy) VaultConfirm.answer(active, false)
                    },
                color = PyTheme.primaryDim,
                style = PyType.mono(11f),
                textAlign = TextAlign.Center,
            )
        }
        }
    }
}

/** Shared dialog shell for the device-check and no-screen-lock branches.
 *  Same frame as the password gate. */
@Composable
private fun SpendDialog(
    active: VaultConfirm.Request,
    title: String,
    body: @Composable () -> Unit,
) {
    // No busy guard here: these dialogs have no in-flight work, so back always refuses.
    Dialog(
        onDismissRequest = { VaultConfirm.answer(active, false) },
        properties = DialogProperties(
            dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    ) {
        LocalizedApp {
        GuardWindowTouches()
        Column(
            Modifier
                .fillMaxWidth()
                .background(PyTheme.bg)
                .border(1.dp, PyTheme.magenta, RectangleShape)
                .padding(20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LockGlyph(PyTheme.magenta, 14.dp)
                Spacer(Modifier.padding(start = 8.dp))
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = PyTheme.magenta,
                    letterSpacing = 2.sp,
                    style = PyType.mono(14f),
                )
            }
            Spacer(Modifier.height(10.dp))
            body()
        }
        }
    }
}

@Composable
private fun SpendButton(label: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .background(PyTheme.magenta)
            .clickableNoRipple(onClick)
            .padding(vertical = 12.dp),
        color = PyTheme.bg,
        letterSpacing = 1.sp,
        style = PyType.mono(13f),
        textAlign = TextAlign.Center,
    )
}

/**
 * Device-credential gate: API 30+ `BiometricPrompt` (BIOMETRIC_STRONG or
 * DEVICE_CREDENTIAL), else `KeyguardManager.createConfirmDeviceCredentialIntent`.
 * Resolves the pending confirm. No device passcode ⇒ refuse.
 */
@Suppress("DEPRECATION")
@Composable
private fun SpendDeviceCheck(active: VaultConfirm.Request) {
    val ctx = LocalContext.current
    var error by remember(active) { mutableStateOf<String?>(null) }
    // Safe cast: a missing keyguard service yields secure = false, which refuses the request.
    val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    val secure = km?.isDeviceSecure == true

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) VaultConfirm.answer(active, true)
        // else stay open; user can retry / cancel.
    }

    fun check() {
        // Without a secure lock screen there is nothing to confirm against, so the request is
        // refused immediately.
        if (!secure) { Haptics.error(); VaultConfirm.answer(active, false); return }
        if (Build.VERSION.SDK_INT >= 30) {
            // If building the prompt throws, prompt is null and the flow falls through to the
            // keyguard intent below.
            val prompt = runCatching {
                BiometricPrompt.Builder(ctx)
                    .setTitle(active.reason)
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL or
                            BiometricManager.Authenticators.BIOMETRIC_STRONG,
                    ).build()
            }.getOrNull()
            if (prompt != null) {
                // The cancellation signal is never cancelled here; the prompt ends only through
                // its own callbacks.
                prompt.authenticate(
                    CancellationSignal(), ctx.mainExecutor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(
                            result: BiometricPrompt.AuthenticationResult,
                        ) { Haptics.tap(); VaultConfirm.answer(active, true) }

                        // Errors, including the user backing out of the system prompt, leave the
                        // request pending with the message shown. A single failed biometric match
                        // is not handled here and keeps the system prompt up.
                        override fun onAuthenticationError(code: Int, errString: CharSequence?) {
                            error = errString?.toString() // stay open
                        }
                    },
                )
                // Return so the keyguard intent isn't launched on top of a shown prompt.
                return
            }
        }
        @Suppress("DEPRECATION")
        val intent = km?.createConfirmDeviceCredentialIntent(active.reason, null)
        // A null intent means no credential can be confirmed; the lock-needed text is shown
        // instead of resolving.
        if (intent != null) launcher.launch(intent) else error = ctx.getString(R.string.spend_lock_needed_body)
    }

    // Payment requests get the spend title; other requests get the vault device title.
    SpendDialog(active, stringResource(if (active.payment) R.string.spend_auth_title else R.string.vault_confirm_device_title)) {
        Text(active.reason, color = PyTheme.primary, style = PyType.mono(10f))
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.spend_auth_device),
            color = PyTheme.primaryDim,
            style = PyType.mono(9f),
        )
        error?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = PyTheme.danger, style = PyType.mono(9f))
        }
        Spacer(Modifier.height(14.dp))
        SpendButton(stringResource(R.string.vault_confirm_button)) { check() }
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.wallet_cancel),
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .clickableNoRipple { VaultConfirm.answer(active, false) },
            color = PyTheme.primaryDim,
            style = PyType.mono(11f),
            textAlign = TextAlign.Center,
        )
    }
}

/** No screen lock set: refuse, and offer to open the security settings. */
@Composable
private fun ScreenLockNeeded(active: VaultConfirm.Request) {
    val ctx = LocalContext.current
    SpendDialog(active, stringResource(R.string.spend_lock_needed_title)) {
        // Payment requests get the spend-specific copy.
        val body = stringResource(
            if (active.payment) R.string.spend_lock_needed_body
            else R.string.vault_confirm_lock_needed_body,
        )
        Text(body, color = PyTheme.primary, style = PyType.mono(10f))
        if (active.payment) {
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.spend_lock_needed_safe),
                color = PyTheme.primaryDim,
                style = PyType.mono(9f),
            )
        }
        Spacer(Modifier.height(14.dp))
        // Open the security settings so the user can set a screen lock.
        val openSettings = stringResource(R.string.spend_lock_open_settings)
        SpendButton(openSettings) {
            // A missing settings screen is swallowed. The request is refused either way, since a
            // lock set now can't satisfy this pending confirm.
            runCatching {
                ctx.startActivity(
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            // Resolves as refused even when settings opened; the user must start the action again
            // after setting a lock.
            VaultConfirm.answer(active, false)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.spend_lock_ok),
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .clickableNoRipple { VaultConfirm.answer(active, false) },
            color = PyTheme.primaryDim,
            style = PyType.mono(11f),
            textAlign = TextAlign.Center,
        )
    }
}
