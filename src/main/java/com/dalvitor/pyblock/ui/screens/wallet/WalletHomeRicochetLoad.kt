package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import com.dalvitor.pyblock.data.wallet.RicochetHistory

/** Makes sure the Ricochet history is loaded for [context]. */
internal fun walletHomeRicochetLoad(context: Context) {
    // This is not a suspend call, so any loading runs on the caller's thread.
    RicochetHistory.ensureLoaded(context)
}
