/*
 * Lets the Compose runtime call the wallet screen as a composable lambda through the Function2
 * signature that takes a Composer and a change-flag integer. Each captured wallet, view model,
 * callback and state is stored as a field.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dalvitor.pyblock.data.wallet.VanityWallet

/** Composable content for a wallet on the wallet screen; hands its captured state to the screen body. */
internal class WalletScreenContentSlot(
    private val wallet: VanityWallet,
    private val model: WalletViewModel,
    private val onOpen: () -> Unit,
    private val expanded: State<*>,
    private val onDismiss: () -> Unit,
    private val onConfirm: () -> Unit,
    private val addressInput: MutableState<*>,
    private val amountInput: MutableState<*>,
    private val feeInput: MutableState<*>,
    private val noteInput: MutableState<*>,
    private val isBusy: MutableState<*>,
    private val isShown: MutableState<*>,
    private val selectedKey: MutableState<*>,
    private val errorMessage: MutableState<*>,
    private val pendingPayment: MutableState<*>,
    private val wizardRequest: MutableState<*>
) : Function2<Composer?, Int, kotlin.Unit> {
  /**
   * The composer and the change flags are passed through untouched.
   */
  override operator fun invoke(composer: Composer?, changed: Int) {
     // Arguments are positional, so their order must match walletScreenBody's parameters. Swapping
     // two star-projected MutableState fields would still compile but wire the wrong state.
     walletScreenBody(wallet, model, onOpen, expanded, onDismiss, onConfirm, addressInput, amountInput, feeInput,
        noteInput, isBusy, isShown, selectedKey, errorMessage, pendingPayment, wizardRequest, composer, changed)
  }
}
