package com.dalvitor.pyblock.ui.screens.vault

import com.dalvitor.pyblock.data.wallet.SpendAuthorization
import com.dalvitor.pyblock.data.wallet.WalletVault
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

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
