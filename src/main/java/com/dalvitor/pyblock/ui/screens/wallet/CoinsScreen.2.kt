package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.data.wallet.UtxoMetaStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.sha.Sha

private fun coinsOf(state: MutableState<List<UtxoInfo>>): List<UtxoInfo> {
    return state.value
}

private fun isOn(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun refreshCount(state: MutableIntState): Int {
    return state.intValue
}

private fun pickedCoin(state: MutableState<UtxoInfo?>): UtxoInfo? {
    return state.value
}

private fun detailCoin(state: MutableState<UtxoInfo?>): UtxoInfo? {
    return state.value
}

private fun selectedKeys(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun clickCount(state: MutableIntState): Int {
    return state.intValue
}

// One row of the coin list with its select, freeze, pick and detail actions.
@Composable
private fun coinItem(
    walletId: String?,
    context: Context,
    selected: MutableState<List<String>>,
    refresh: MutableIntState,
    picked: MutableState<UtxoInfo?>,
    detail: MutableState<UtxoInfo?>,
    c: UtxoInfo
) {
    val contains = selectedKeys(selected).contains(c.key)
    val sendable = sendable(c)
    val onSelect: (() -> Unit)? = if (sendable) {
        // One wallet per selection: picking a coin from another wallet
        // restarts the selection with that coin alone.
        remember(c, walletId) {
            {
                Haptics.select()
                // The lambda is remembered only per coin and wallet, so it reads the selection at
                // click time rather than using the `contains` value from composition.
                selected.value = if (selectedKeys(selected).contains(c.key)) {
                    selectedKeys(selected) - c.key
                } else if (walletId != null && walletId != c.walletId) {
                    listOf(c.key)
                } else {
                    selectedKeys(selected) + c.key
                }
            }
        }
    } else {
        // Frozen or immature coins get no select action.
        null
    }
    val freeze = remember(context, c) {
        {
            Haptics.thock()
            UtxoMetaStore.toggleFrozen(
                ctx = context,
                outpoint = c.key,
                value = c.valueSats,
                wallet = c.walletId
            )
            // The counter bump is the only sign here that the frozen flag in the store changed.
            refresh.intValue = refreshCount(refresh) + 1
        }
    }
    val onPick = remember(c) {
        {
            Haptics.tap()
            picked.value = c
        }
    }
    val frozen = remember(c) {
        {
            Haptics.tap()
            detail.value = c
        }
    }
    CoinRow(
        coin = c,
        selected = contains,
        onSelect = onSelect,
        onFreeze = freeze,
        onPick = onPick,
        onDetail = frozen
    )
}

// Hands the wallet id and the keys of the given coins to the callback.
private fun sendKeys(walletId: String?, onKeys: (WalletId: String, List<String?>) -> Unit, list: List<UtxoInfo>) {
    Haptics.thock()
    // With a null wallet id the callback is never called, though the haptic still fires.
    if (walletId != null) {
        onKeys(walletId, (list.map { it.key }))
    }
}

// Stores the coin's label, refreshes the list and clears the picked coin.
private fun saveLabel(
    context: Context,
    info: UtxoInfo,
    refresh: MutableIntState,
    picked: MutableState<UtxoInfo?>,
    nm: String
) {
    UtxoMetaStore.setLabel(
        ctx = context,
        outpoint = info.key,
        label = nm,
        wallet = info.walletId
    )
    // The counter bump is the only sign here that the label changed in the store.
    refresh.intValue = refreshCount(refresh) + 1
    // Clearing the picked coin runs after the label is stored, so no coin stays picked once it is
    // saved.
    picked.value = null
}

// Only coins that are neither frozen nor immature can be selected for sending.
private fun sendable(u: UtxoInfo): Boolean {
    return !u.frozen && !u.immature
}

@Composable
private fun SectionHeader(title: String, sats: Long, color: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = color,
            style = Sha.mono(11f),
            letterSpacing = 2.sp
        )
        Spacer(Modifier.weight(1f))
        Text(
            text = stringResource(R.string.coins_value_sats, String.format("%,d", sats)),
            color = Sha.ppDim,
            style = Sha.mono(10f)
        )
    }
}

// Status line: pending, maturing (confirmations of 100) or the confirmation count.
@Composable
private fun coinStatus(info: UtxoInfo): String = when {
    // Zero confirmations is checked first, so an unconfirmed immature coin shows as pending, not
    // maturing.
    info.confirmations == 0 -> stringResource(R.string.coins_pending)
    info.immature -> stringResource(R.string.coins_maturing_conf, info.confirmations, 100)
    else -> stringResource(R.string.coins_n_conf, info.confirmations)
}
