package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BdkNode
import com.dalvitor.pyblock.data.wallet.PublicBroadcast
import com.dalvitor.pyblock.data.wallet.RejectText
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.data.wallet.SpendAuthorization
import com.dalvitor.pyblock.data.wallet.UserErrors
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.data.wallet.VanityWallet
import kotlinx.coroutines.delay

private fun readUnit4(state: MutableState<SendMath.Unit>): SendMath.Unit = state.value
private fun readText7(state: MutableState<String>): String = state.value
private fun readPair10(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value
private fun readText13(state: MutableState<String?>): String? = state.value
private fun readFlag16(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag17(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFeeChoice19(state: MutableState<FeeChoice>): FeeChoice = state.value
private fun readText22(state: MutableState<String?>): String? = state.value
private fun readFlag25(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag26(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readList28(state: MutableState<List<String>?>): List<String>? = state.value
private fun readList31(state: MutableState<List<UtxoInfo>?>): List<UtxoInfo>? = state.value
private fun readFlag34(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag35(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCount37(state: MutableState<Int>): Int = state.value
private fun writeCount38(state: MutableState<Int>, value: Int) { state.value = value }
private fun readReviewed40(state: MutableState<Reviewed?>): Reviewed? = state.value
private fun readFlag43(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag44(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText46(state: MutableState<String?>): String? = state.value
private fun readFlag49(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag50(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText52(state: MutableState<String?>): String? = state.value
private fun readOutcome55(state: MutableState<SendOutcome?>): SendOutcome? = state.value
private fun readFlag58(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag59(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag61(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag62(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag64(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag65(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag67(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag68(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText70(state: MutableState<String?>): String? = state.value
private fun readCount84(state: MutableState<Int>): Int = state.value
private fun writeCount85(state: MutableState<Int>, value: Int) { state.value = value }

private fun describe(
    context: Context,
    fallbackFailure: String,
    fallbackUnconfirmed: String,
    t: Throwable,
): String = when {
    // Checked first, so a refused authorization always shows the generic failure text, never any
    // message the exception carries.
    t is SpendAuthorization.Denied -> fallbackFailure
    // The peer refused it: say why in plain language.
    t is PublicBroadcast.RejectedException -> RejectText.text(context, t.reason)
    else -> UserErrors.ownMessage(t) ?: when {
        (t.message ?: "").contains("insufficient", ignoreCase = true) -> fallbackUnconfirmed
        else -> context.getString(
            R.string.wallet_error_unexpected,
            UserErrors.className(t),
        )
    }
}

private fun readText92(state: MutableState<String?>): String? = state.value

/** Returns the wallet's node; if it cannot broadcast yet, focuses the wallet and polls up to 40 times, 500 ms apart. */
private suspend fun ensureLive(
    model: WalletViewModel,
    autoFocus: MutableState<String?>,
    wallet: VanityWallet,
): BdkNode {
    // The node is fetched once. The loop re-reads canBroadcast on this same object, so it relies
    // on that flag changing in place after focus.
    val node = model.node(wallet)
    if (!node.canBroadcast) {
        // The wallet id is recorded in autoFocus before the model is asked to focus it.
        autoFocus.value = wallet.id
        model.focus(wallet)
        repeat(40) {
            // The check runs before each delay, so a node that goes live at once returns without
            // waiting. The worst case is 40 × 500 ms = 20 s.
            if (node.canBroadcast) return node
            delay(500)
        }
    }
    // Reached even if the node still cannot broadcast after polling, so callers must check
    // canBroadcast again.
    return node
}
