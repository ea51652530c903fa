package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.chat.RuneMark
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.stickers.Rune
import com.dalvitor.pyblock.ui.theme.moduleFrame

// One coin entry: value and fiat label, optional selection box, freeze toggle,
// wallet/address line with status, maturity bar and an editable label.
@Composable
private fun CoinRow(
    info: UtxoInfo,
    selected: Boolean,
    onToggleSelect: (() -> Unit)?,
    onToggleFreeze: () -> Unit,
    onEditLabel: () -> Unit,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .moduleFrame(if (info.frozen) Sha.pp else Sha.pp)
            .clickableNoRipple(onClick)
            .padding(12.dp)
            .alpha(if (info.frozen) 0.75f else 1f),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.coins_value_sats, "%,d".format(info.valueSats)),
                    color = if (info.frozen) Sha.ppDim else Sha.pp,
                    textDecoration = if (info.frozen) TextDecoration.LineThrough else TextDecoration.None,
                    style = Sha.mono(16f),
                )
                // A null fiat label omits this line.
                BtcPrice.fiatLabel(info.valueSats)?.let {
                    Text(
                        text = it,
                        color = Sha.ppDim,
                        style = Sha.mono(9f),
                    )
                }
            }
            // A null callback hides the selection box entirely.
            if (onToggleSelect != null) {
                Box(
                    modifier = Modifier
                        .clickableNoRipple(onToggleSelect)
                        .padding(horizontal = 6.dp, vertical = 4.dp)
                        .size(16.dp)
                        .border(1.5.dp, if (selected) Sha.pp else Sha.ppDim, Sha.shape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (selected) {
                        Box(
                            Modifier
                                .size(9.dp)
                                .background(Sha.pp, Sha.shape)
                        )
                    }
                }
            }
            // The freeze toggle is always shown; its border, tint and text follow the frozen
            // state.
            Row(
                modifier = Modifier
                    .border(
                        1.dp,
                        (if (info.frozen) Sha.pp else Sha.ppDim).copy(alpha = 0.6f),
                        Sha.shape,
                    )
                    .clickableNoRipple(onToggleFreeze)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val tint = if (info.frozen) Sha.pp else Sha.ppDim
                RuneMark(Rune.ISA, tint, 11.dp)
                Spacer(Modifier.width(4.dp))
                Text(
                    text = stringResource(
                        if (info.frozen) R.string.coins_frozen_badge else R.string.coins_freeze
                    ),
                    color = tint,
                    letterSpacing = 1.sp,
                    style = Sha.mono(10f),
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = info.walletLabel,
                modifier = Modifier.weight(1f, fill = false),
                color = Sha.pp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Sha.mono(10f),
            )
            Text(
                text = " \u00b7 ",
                color = Sha.ppDim,
                style = Sha.mono(10f),
            )
            Text(
                text = shortAddr(info.address),
                color = Sha.ppDim,
                maxLines = 1,
                style = Sha.mono(10f),
            )
            // Takes the leftover width, pushing the status and info glyph to the row's end.
            Spacer(Modifier.weight(1f))
            Text(
                text = coinStatus(info),
                color = if (info.confirmations != 0 && !info.immature) Sha.ppDim else Sha.warn,
                style = Sha.mono(9f),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "\u24d8",
                color = Sha.ppDim,
                style = Sha.mono(12f),
            )
        }
        MaturityBar(info)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickableNoRipple(onEditLabel),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "\u270e",
                color = Sha.ppDim,
                style = Sha.mono(10f),
            )
            Spacer(Modifier.width(6.dp))
            // An empty label shows the add-label prompt in the dim color.
            Text(
                text = info.label.ifEmpty { stringResource(R.string.coins_add_label) },
                color = if (info.label.isEmpty()) Sha.ppDim else Sha.pp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Sha.mono(11f),
            )
        }
    }
}
