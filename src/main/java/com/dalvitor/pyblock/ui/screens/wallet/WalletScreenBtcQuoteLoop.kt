package com.dalvitor.pyblock.ui.screens.wallet

import com.dalvitor.pyblock.data.wallet.BtcPrice

import kotlinx.coroutines.delay

/** Refreshes the BTC price right away and then every 60 seconds. */
internal class WalletScreenBtcQuoteLoop {
  suspend operator fun invoke() {
     // Runs until the coroutine is cancelled; delay is a cancellation point.
     while (true) { BtcPrice.refresh(); delay(60_000L) }
  }
}
