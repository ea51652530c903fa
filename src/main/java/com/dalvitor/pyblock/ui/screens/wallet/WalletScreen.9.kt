package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalvitor.pyblock.data.wallet.RicochetRecord
import com.dalvitor.pyblock.data.wallet.VanityWallet

// Small state helpers used by the wallet screen's composables:
// setters that write into mutable state holders and getters that read values out of them.

private fun setRecordState(state: MutableState<RicochetRecord?>, record: RicochetRecord?) {
    // Passing null clears the held record; readers then see no record until another one is set.
    state.value = record
}

private fun setWizardRequest(state: MutableState<WizardRequest?>, request: WizardRequest?) {
    state.value = request
}

private fun setReceiveWallet(state: MutableState<VanityWallet?>, wallet: VanityWallet?) {
    state.value = wallet
}

private fun setAddressText(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setAddressPair(state: MutableState<Pair<String, Boolean>?>, pair: Pair<String, Boolean>?) {
    state.value = pair
}

private fun setAddressRecord(state: MutableState<RicochetRecord?>, record: RicochetRecord?) {
    state.value = record
}

/**
 * Reading value inside a composable subscribes that composable, so it recomposes whenever this
 * state changes.
 */
private fun isAddressBusy(state: State<Boolean>): Boolean = state.value

private fun addressRecords(state: State<List<RicochetRecord>>): List<RicochetRecord> = state.value

private fun isAddressReady(state: State<Boolean>): Boolean = state.value

private fun addressKeys(state: State<Set<String>>): Set<String> = state.value

private fun setImportKeyInput(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setImportKeyLabel(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setImportKeyStatus(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * Writes through longValue so the Long stays unboxed, and any reader of this state is recomposed
 * when it changes.
 */
private fun setWalletRowValue(state: MutableLongState, l: Long) {
    state.longValue = l
}
