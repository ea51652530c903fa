package com.dalvitor.pyblock.ui.screens.wallet

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.dalvitor.pyblock.data.wallet.BdkNode
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletSyncManager

import kotlinx.coroutines.flow.StateFlow

/**
 * Dashboard state: the stored wallets and their nodes, which come from WalletSyncManager.
 */
class WalletViewModel(app: Application) : AndroidViewModel(app) {
    val wallets: StateFlow<List<VanityWallet>> = WalletStore.wallets

    /**
     * Loading is requested when the view model is created, before the screen reads wallets.
     */
    init {
        WalletStore.ensureLoaded(app)
    }

    /**
     * Nodes are owned by WalletSyncManager and looked up with the application context.
     */
    fun node(meta: VanityWallet): BdkNode = WalletSyncManager.getNode(getApplication(), meta)

    fun focus(meta: VanityWallet) = WalletSyncManager.focus(getApplication(), meta)

    fun unfocus() = WalletSyncManager.unfocus()

    /** Lets go of wallet [id], focused only for a send preview, so its node need not stay running. */
    fun release(id: String) = WalletSyncManager.unfocus()

    /** Schedules a sync for every wallet. */
    fun rotateAll() = WalletSyncManager.scheduleAll(getApplication(), wallets.value)

    /** Removes the wallet with the given id from the store. */
    fun remove(id: String) = WalletStore.remove(getApplication(), id)

    /**
     * Clearing this view model stops every wallet's sync, not only the focused one.
     */
    override fun onCleared() = WalletSyncManager.stopAll()
}
