package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.wallet.VanityWallet

@Composable
internal fun ColumnScope.WalletDetailBody(
    w: VanityWallet, busy: MutableState<Boolean>, verified: MutableState<Boolean?>,
    revealed: MutableState<String?>, copiedAddr: MutableState<Boolean>,
) {
}
