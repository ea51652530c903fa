/*
 * Stores twenty-two arguments for confirmSendAction so they can travel as one () -> Any? value.
 * They include three Booleans, a wallet model, a Context, seven MutableStates, eight Strings and a
 * two-argument callback.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * A no-argument function over these captured values; each invoke runs confirmSendAction again
 * with the same values and returns its result.
 */
class ConfirmSendAction(
    val isDemo: Boolean,
    val isTestnet: Boolean,
    val balances: Map<*, *>,
    val context: Context,
    val isEnabled: Boolean,
    val addressA: String,
    val addressB: String,
    val model: WalletViewModel,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
    val stateC: MutableState<*>,
    val textA: String,
    val textB: String,
    val textC: String,
    val textD: String,
    val function: (Any?, Any?) -> Any?,
    val stateD: MutableState<*>,
    val textE: String,
    val stateE: MutableState<*>,
    val stateF: MutableState<*>,
    val stateG: MutableState<*>,
    val textF: String
) : () -> Any? {
    /**
     * Every call passes the same MutableState objects, not copies of their values. Anything
     * written to them between calls carries over to the next call.
     */
    override fun invoke(): Any? {
        // Arguments go by position, and the seven states and eight Strings share types. Keep this
        // order equal to confirmSendAction's parameter list.
        return confirmSendAction(isDemo, isTestnet, balances, context, isEnabled, addressA, addressB, model, stateA, stateB, stateC, textA, textB, textC, textD, function, stateD, textE, stateE, stateF, stateG, textF)
    }
}
