package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.wallet.NoNotificationCoin
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.data.wallet.SentRecord
import com.dalvitor.pyblock.data.wallet.SentStore
import com.dalvitor.pyblock.data.wallet.SpendAuthorization
import com.dalvitor.pyblock.data.wallet.VanityWallet

import kotlin.jvm.internal.Ref

/**
 * Signs and broadcasts the reviewed send on a live node handle ([ensureLive]).
 * When paying a payment-code peer that has not been notified yet, the notification is
 * sent first; then the payment is sent, the peer's send counter is advanced when it
 * applies, and the send is recorded in [SentStore].
 */
internal suspend fun submitSend(
    w: VanityWallet,
    rv: Reviewed,
    peer: String?,
    appCtx: Context,
    notifAuth: SpendAuthorization.Token?,
    notifRetryAuth: SpendAuthorization.Token?,
    notifiedNow: Ref.BooleanRef,
    payAuth: SpendAuthorization.Token,
    paidTxid: Ref.ObjectRef<String?>,
    sats: Long,
    recipientValue: String,
    name: String?,
    onSent: ((String, Long) -> Unit)?,
    vm: WalletViewModel,
    focusedIdState: MutableState<String?>
) {
    val live = ensureLive(vm, focusedIdState, w)
    // Keys of the inputs the plan spends.
    val planCoins = when (val p = rv.plan) {
        is SendMath.Plan.Coins -> p.coins.map { it.key }
        else -> rv.preview.inputKeys
    }
    // Declared var because a retried notification below resets it to null.
    var planExclude = when {
        rv.plan is SendMath.Plan.Coins -> planCoins
        rv.sendMax -> null
        else -> rv.preview.inputKeys
    }
    if (peer != null && !PaymentCode.hasNotified(appCtx, peer)) {
        // Deliver the notification first. Only a Single plan may retry it without
        // the plan's coin set; any other plan rethrows.
        try {
            live.sendNotification(notifAuth!!, peer, rv.rate, planCoins.toSet())
        } catch (c: NoNotificationCoin) {
            if (rv.plan !is SendMath.Plan.Single) throw c
            live.sendNotification(notifRetryAuth!!, peer, rv.rate)
            // The retried notification was sent without the plan's coins, so the payment gets null
            // instead of the preview's input keys.
            planExclude = null
        }
        // Marked only once the notification returns; if it throws, the peer stays unmarked and the
        // next submit sends it again.
        PaymentCode.markNotified(appCtx, peer)
        // Written through a Ref so the caller still sees it if the payment below throws.
        notifiedNow.element = true
    }
    // Then the payment.
    // The node sends a built PSBT: the token is spent here, then the payment is built afresh from the
    // reviewed values (the notification may have spent the previewed coins) and sent.
    SpendAuthorization.require(payAuth, SpendAuthorization.Purpose.ONCHAIN)
    paidTxid.element =
        live.send(live.previewSend(rv.payTo, rv.amount, rv.rate, rv.sendMax, planExclude, peer).psbtB64)
    // Advance the peer's counter only if the payment went to the peer's own next wallet address.
    if (peer != null && rv.paynymIndex != null) {
        val ownNext = PaymentCode.nextWalletSendAddress(appCtx, peer)?.first
        if (ownNext == rv.payTo) PaymentCode.didSendWallet(appCtx, peer, rv.paynymIndex)
    }
    // Record the send by txid, with the source wallet, the recipient and the memo.
    SentStore.add(
        appCtx,
        SentRecord(paidTxid.element!!, w.id, rv.payTo, sats, rv.sendMax, recipientValue, name, System.currentTimeMillis() / 1000)
    )
    // Runs only after the record is added; if SentStore.add throws, the callback is skipped though
    // paidTxid already holds the txid.
    onSent?.invoke(paidTxid.element!!, sats)
}
