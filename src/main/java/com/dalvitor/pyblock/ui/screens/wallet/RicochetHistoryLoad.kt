package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context

import com.dalvitor.pyblock.data.wallet.RicochetHistory

/** Makes sure the persisted Ricochet history is loaded. */
internal class RicochetHistoryLoad(private val ctx: Context) {
  /**
   * Runs in a coroutine; loading uses the captured context.
   */
  suspend fun invoke() {
     RicochetHistory.ensureLoaded(ctx)
  }
}
