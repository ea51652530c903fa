package com.dalvitor.pyblock.ui.screens.wallet

import com.dalvitor.pyblock.data.wallet.BtcPrice
import kotlinx.coroutines.delay

/** Keeps the BTC price fresh: fetches it once right away, then again every 60s until the coroutine is cancelled. */
internal suspend fun walletHomeBtcPriceLoop() {
    // Fetch before the first wait so a price appears at once, not after 60s.
    BtcPrice.refresh()
    while (true) {
        // The delay is where cancellation ends the loop.
        delay(60_000L); BtcPrice.refresh()
    }
}
