/*
 * Captures the whole send wizard's state holders, text, amounts, wallet, clipboard, Context, model
 * and callbacks, and serves as ColumnScope content. Each invoke forwards all of them, with the
 * ColumnScope, Composer and Int it receives, to sendWizardColumnContent. Most fields are State or
 * MutableState holders, not plain values, so the forwarded code shares them with whoever built
 * this object and can write the mutable ones. Plain fields such as amountSats, isValid, plan or
 * addressText are fixed when the object is built, so showing a different value for them needs a
 * new instance.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.data.wallet.VanityWallet

/**
 * spendableState and errorMessageState are read-only State, and every other field ending in State
 * is a MutableState. amountBtc is a nullable Double and changeSats is the only nullable Long. The
 * callbacks differ in shape: onAmountChange and onDone take nothing, and onSubmit takes and
 * returns untyped values.
 */
class SendWizardColumnContent(
    val amountBtc: Double?,
    val onAmountChange: () -> Unit,
    val addressState: MutableState<*>,
    val memoState: MutableState<*>,
    val feeState: MutableState<*>,
    val unitState: MutableState<*>,
    val rbfState: MutableState<*>,
    val sendAllState: MutableState<*>,
    val changeState: MutableState<*>,
    val errorState: MutableState<*>,
    val confirmState: MutableState<*>,
    val busyState: MutableState<*>,
    val pickedState: MutableState<*>,
    val isTestnet: Boolean,
    val addressText: String,
    val isMainnetFee: Boolean,
    val memoText: String,
    val isRbf: Boolean,
    val balanceSats: Long,
    val wallet: VanityWallet,
    val utxos: List<*>,
    val clipboard: ClipboardManager,
    val minFeeSats: Long,
    val maxFeeSats: Long,
    val isSendAll: Boolean,
    val isDust: Boolean,
    val isSuccess: Boolean,
    val plan: SendMath.Plan,
    val balances: Map<*, *>,
    val walletList: List<*>,
    val changeSats: Long?,
    val amountSats: Long,
    val context: Context,
    val inputs: List<*>,
    val outputs: List<*>,
    val draftState: MutableState<*>,
    val feeOptionState: MutableState<*>,
    val inputState: MutableState<*>,
    val changeOutState: MutableState<*>,
    val spendableState: State<*>,
    val previewState: MutableState<*>,
    val broadcastState: MutableState<*>,
    val txidState: MutableState<*>,
    val progressState: MutableState<*>,
    val errorMessageState: State<*>,
    val dialogState: MutableState<*>,
    val scrollState: MutableState<*>,
    val focusState: MutableState<*>,
    val keyboardState: MutableState<*>,
    val isLoading: Boolean,
    val isValid: Boolean,
    val model: WalletViewModel,
    val placeholderA: String,
    val placeholderB: String,
    val onSubmit: (Any?, Any?) -> Any?,
    val titleA: String,
    val titleB: String,
    val titleC: String,
    val titleD: String,
    val onDone: () -> Unit,
    val resultDialogState: MutableState<*>,
    val infoDialogState: MutableState<*>
) : (ColumnScope, Composer, Int) -> Unit {
    // The column's own arguments come last, after every captured value: p0 is the ColumnScope,
    // then the Composer and Int, passed through unchanged.
    override fun invoke(p0: ColumnScope, p1: Composer, p2: Int) {
        // Every captured value goes across by position, and many share a type (MutableState,
        // String, Long, Boolean), so a misplaced argument still compiles while handing one field's
        // value to another; keep this order in step with sendWizardColumnContent's parameters.
        sendWizardColumnContent(amountBtc, onAmountChange, addressState, memoState, feeState, unitState, rbfState, sendAllState, changeState, errorState, confirmState, busyState, pickedState, isTestnet, addressText, isMainnetFee, memoText, isRbf, balanceSats, wallet, utxos, clipboard, minFeeSats, maxFeeSats, isSendAll, isDust, isSuccess, plan, balances, walletList, changeSats, amountSats, context, inputs, outputs, draftState, feeOptionState, inputState, changeOutState, spendableState, previewState, broadcastState, txidState, progressState, errorMessageState, dialogState, scrollState, focusState, keyboardState, isLoading, isValid, model, placeholderA, placeholderB, onSubmit, titleA, titleB, titleC, titleD, onDone, resultDialogState, infoDialogState, p0, p1, p2)
    }
}
