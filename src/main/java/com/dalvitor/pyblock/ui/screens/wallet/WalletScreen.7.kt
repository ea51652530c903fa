package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BdkNode
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.components.Identicon
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.theme.moduleFrame

@Composable
private fun WalletRow(
    node: BdkNode,
    wallet: VanityWallet,
    selected: Boolean = true,
    onClick: () -> Unit,
) {
    // Olgunlaşmamış UTXO toplamı; tx önbelleği ya da tip yüksekliği değişince yeniden hesaplanır.
    var immature by remember { mutableLongStateOf(0L) }
    // Keyed on the cache version and tip height: a change to either cancels the running block and
    // recomputes immature.
    LaunchedEffect(node.txCacheVersion, node.tipHeight) {
        // Any failure from unspentOutputs() is swallowed and read as an empty list, so immature
        // becomes 0 and the row falls back to the sync status.
        val utxos = kotlin.runCatching { node.unspentOutputs() }.getOrDefault(emptyList())
        immature = utxos.filter { it.immature }.sumOf { it.valueSats }
    }
    // The frame and click area are set before the padding, so the 12dp inset sits inside the frame
    // and is still clickable.
    val rowModifier = Modifier
        .fillMaxWidth()
        .moduleFrame(Sha.pp)
        .clickableNoRipple(onClick)
        .padding(12.dp)
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Identicon(wallet.address, 26)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives this column the leftover width, so the amount column keeps its natural
        // width at the end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // An empty label falls back to the default string, which is then uppercased too.
            Text(
                text = wallet.label.ifEmpty { stringResource(R.string.wallet_default_label) }.uppercase(),
                style = Sha.mono(13f),
                color = Sha.pp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                letterSpacing = 1.sp,
            )
            Text(
                text = midTruncate(wallet.address),
                style = Sha.mono(11f),
                color = Sha.ppDim,
                maxLines = 1,
            )
            // A false selected shows the not-backed-up warning. The default of true hides it.
            if (!selected) {
                Text(
                    text = stringResource(R.string.backup_not_backed_up),
                    style = Sha.mono(9f),
                    color = Sha.warn,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // "%,d" groups digits using the default locale, e.g. 1234567 becomes "1,234,567" in
            // English.
            val amountText = stringResource(R.string.wallets_sats_amount, String.format("%,d", node.balanceSats))
            Text(
                text = amountText,
                style = Sha.mono(13f),
                color = Sha.pp,
                maxLines = 1,
            )
            // Durum satırı: önce bekleyen tutar, sonra olgunlaşmamış tutar, yoksa senkron durumu.
            when {
                // Order matters. Pending sats win, immature sats show only when nothing is
                // pending, and sync status shows only when both are zero.
                node.pendingSats > 0 -> Text(
                    text = stringResource(
                        R.string.wallets_pending_zero_conf,
                        String.format("%,d", node.pendingSats),
                    ),
                    style = Sha.mono(9f),
                    color = Sha.pp.copy(alpha = 0.8f),
                )
                immature > 0 -> Text(
                    text = stringResource(
                        R.string.wallets_immature_short,
                        String.format("%,d", immature),
                    ),
                    style = Sha.mono(9f),
                    color = Sha.pp.copy(alpha = 0.9f),
                )
                else -> Text(
                    text = stringResource(
                        if (node.synced) R.string.wallets_synced_check else R.string.wallets_syncing,
                    ),
                    style = Sha.mono(9f),
                    color = Sha.ppDim,
                )
            }
        }
    }
}
