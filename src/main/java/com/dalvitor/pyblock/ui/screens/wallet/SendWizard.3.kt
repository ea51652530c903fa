package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.nostr.PaynymDm
import com.dalvitor.pyblock.data.wallet.PublicBroadcast
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.data.wallet.SentRecord
import com.dalvitor.pyblock.data.wallet.SentStore
import com.dalvitor.pyblock.data.wallet.SpendAuthorization
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Submits the reviewed send: authorises every transaction it needs, broadcasts in the
// background and records the outcome (or the error) in the wizard state.
private fun submit(
    canSubmit: Boolean,
    wallets: Map<String, VanityWallet>,
    context: Context,
    usePeer: Boolean,
    recipient: String,
    name: String,
    model: WalletViewModel,
    reviewedState: MutableState<Reviewed?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    vaultReason: String,
    notifUncertain: String,
    notifiedThenFailed: String,
    notConfirmed: String,
    onSent: ((String, Long) -> Unit)?,
    focusedIdState: MutableState<String>,
    payPeer: String,
    resultState: MutableState<SendOutcome?>,
    celebratingState: MutableState<Boolean>,
    reloadCoinsState: MutableState<Int>,
    insufficient: String,
) {
    val reviewed = readReviewed(reviewedState) ?: return
    // The busy flag blocks a second submit while one is running; only the finally block clears it,
    // so every exit path, including a declined authorization, unlocks the button.
    if (readBusy(busyState) || !canSubmit) return
    val wallet = wallets[reviewed.walletId] ?: return
    Haptics.thock()
    Sfx.select()
    setBusy(busyState, true)
    setError(errorState, null)

    val appCtx = context.applicationContext
    val peer = if (usePeer) recipient else null
    // For a send-max, the reported amount is the preview's computed recipient value rather than
    // the entered amount.
    val sats = if (reviewed.sendMax) reviewed.preview.recipientSats else reviewed.amount
    val watch = listOf(reviewed.payTo, wallet.address)

    model.viewModelScope.launch {
        // Set once the payment code is held; released in the finally block.
        var held = false
        try {
            // A payment to a peer that has not been notified yet needs one
            // authorization per transaction: three for a single-input plan,
            // two otherwise.
            val needsNotification = peer != null && !(PaymentCode.hasNotified(appCtx, peer))
            val spendCount = when {
                !needsNotification -> 1
                reviewed.plan is SendMath.Plan.Single -> 3
                else -> 2
            }
            val authorizations = VaultConfirm.authorizeAll(
                vaultReason,
                List(spendCount) { SpendAuthorization.Purpose.ONCHAIN },
            )
            if (authorizations == null) {
                setError(errorState, notConfirmed)
                return@launch
            }
            // Index 0 is always present; tokens 1 and 2 are null when fewer authorizations were
            // requested (one or two).
            val spendToken0 = authorizations[0]
            val spendToken1 = authorizations.getOrNull(1)
            val notifyToken = authorizations.getOrNull(2)
            // Keep the payment code held until the send has finished.
            if (peer != null) {
                PaymentCode.hold(appCtx)
                held = true
            }
            // These Ref holders let broadcastSpend report back from the IO block; the error path
            // reads notifyStarted to tell whether notification began before the failure.
            val notifyStarted = Ref.BooleanRef()
            val txidRef = Ref.ObjectRef<String?>()

            try {
                withContext(Dispatchers.IO) {
                broadcastSpend(wallet, reviewed, peer, appCtx, spendToken1, notifyToken, notifyStarted, spendToken0, txidRef, sats, recipient, name, onSent, model, focusedIdState)
                }

                val txidValue = txidRef.element
                if (peer != null && txidValue != null) {
                    // A failure in the follow-up message is swallowed so that a payment that was
                    // already sent is never reported as an error.
                    runCatching {
                        PaynymDm.afterPaid(appCtx, peer, payPeer, txidValue, sats, onSent == null)
                    }
                }
                Haptics.sent()

                setResult(resultState, SendOutcome(txid = txidRef.element, sats = sats, vout = reviewed.payTo, recipient = recipient, name = name, watchAddrs = watch))
                setCelebrating(celebratingState, true)
            } catch (e: PublicBroadcast.UncertainException) {
                // An uncertain broadcast while the peer is still unnotified counts as a failure:
                // the review is cleared and the coins are reloaded, with no result recorded.
                if (peer != null && !(PaymentCode.hasNotified(appCtx, peer))) {
                    // Payment not definitively sent and the peer not notified.
                    Haptics.error()
                    setError(errorState, notifUncertain)
                    setReviewed(reviewedState, null)
                    // Incrementing this counter is what triggers the coin reload.
                    setReloadCoins(reloadCoinsState, readReloadCoins(reloadCoinsState) + 1)
                    return@launch
                }
                // Broadcast result unknown: record what is known and report it.
                if (peer != null && reviewed.paynymIndex != null) {
                    PaymentCode.didSendWallet(appCtx, peer, reviewed.paynymIndex)
                }
                // A sent record is stored only when a txid is known.
                if (e.txid != null) {
                    SentStore.add(
                        appCtx,
                        SentRecord(
                            txid = e.txid,
                            walletId = wallet.id,
                            vout = reviewed.payTo,
                            sats = sats,
                            sendMax = reviewed.sendMax,
                            recipient = recipient,
                            name = name,
                            createdAt = System.currentTimeMillis() / 1000,
                        ),
                    )
                }
                Haptics.warning()
                setResult(resultState, SendOutcome(txid = e.txid, sats = sats, vout = reviewed.payTo, recipient = recipient, name = name, broadcastUncertain = true, heldForMesh = e is PublicBroadcast.HeldForMeshException, watchAddrs = watch))
            } catch (e: Exception) {
                Haptics.error()
                val base = describe(notConfirmed, context, insufficient, e)
                setError(
                    errorState,
                    if (notifyStarted.element) notifiedThenFailed + "\n" + base else base,
                )
                setReviewed(reviewedState, null)
                setReloadCoins(reloadCoinsState, readReloadCoins(reloadCoinsState) + 1)
            }
        } finally {
            // Release only a hold that was actually taken; a declined authorization returns before
            // the hold.
            if (held) PaymentCode.release()
            setBusy(busyState, false)
        }
    }
}
