package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context

import com.dalvitor.pyblock.data.wallet.SentStore

/** Makes sure [SentStore] is loaded for this context. */
internal suspend fun ensureSentLoaded(ctx: Context) = SentStore.ensureLoaded(ctx)
