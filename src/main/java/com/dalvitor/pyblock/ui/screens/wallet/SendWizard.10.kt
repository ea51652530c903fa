package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

@Composable
private fun feeChip(
    label: String,
    rate: Long,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Padding comes last so the fill, border and tap area all include it; moving it earlier
    // shrinks the touch target.
    Column(
        modifier = modifier
            .background(if (selected) Sha.pp else Color.Transparent)
            .border(1.dp, Sha.ppDim.copy(alpha = 0.5f), Sha.shape)
            .clickableNoRipple { Haptics.select(); onClick() }
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Selected chips fill with Sha.pp, so text switches to Sha.bg to stay readable; unselected
        // chips stay transparent with dim text.
        Text(label, color = if (selected) Sha.bg else Sha.ppDim,
            letterSpacing = 1.sp, maxLines = 1, style = Sha.mono(9f))
        // A rate of 12 renders as "12 sat/vB".
        Text("$rate sat/vB", color = if (selected) Sha.bg else Sha.ppDim,
            maxLines = 1, style = Sha.mono(10f))
    }
}
