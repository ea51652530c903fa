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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.FeeEstimates
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Three chips appear only once presets exist; otherwise a loading or unavailable note takes their
 * place. The custom-rate row is always shown.
 */
@Composable
private fun FeeCard(
    presets: FeeEstimates.Presets?,
    loading: Boolean,
    choice: FeeChoice,
    onSelect: (FeeChoice) -> Unit,
    customText: String,
    onCustomText: (String) -> Unit,
    customRate: Long?,
    estimatedFee: Long,
) {
    Column(
        Modifier.card(Sha.pp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                label(stringResource(R.string.wiz_network_fee))
            }
            if (customRate != null) {
                Text(
                    stringResource(R.string.wiz_fee_est, fmt(customRate), fmt(estimatedFee)),
                    color = Sha.ppDim,
                    style = Sha.mono(9f),
                )
            }
        }

        // Presets win over the loading flag, so chips stay visible even while a refresh is still
        // loading.
        if (presets != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The economy chip maps to presets.slow, not to a field named economy.
                feeChip(stringResource(R.string.wiz_fee_economy), presets.slow, choice == FeeChoice.ECONOMY, Modifier.weight(1f)) { onSelect(FeeChoice.ECONOMY) }
                feeChip(stringResource(R.string.wiz_fee_normal), presets.normal, choice == FeeChoice.NORMAL, Modifier.weight(1f)) { onSelect(FeeChoice.NORMAL) }
                feeChip(stringResource(R.string.wiz_fee_fast), presets.fast, choice == FeeChoice.FAST, Modifier.weight(1f)) { onSelect(FeeChoice.FAST) }
            }
        } else if (loading) {
            Text(stringResource(R.string.wiz_fee_loading), color = Sha.ppDim, style = Sha.mono(9f))
        } else {
            Text(stringResource(R.string.wiz_fee_unavailable), color = Sha.pp, style = Sha.mono(9f))
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field stays editable when another preset is chosen. Only its colours follow the
            // choice, and typing never calls onSelect here.
            val customEnabled = choice == FeeChoice.CUSTOM
            Text(
                stringResource(R.string.wiz_fee_custom),
                color = if (customEnabled) Sha.bg else Sha.ppDim,
                style = Sha.mono(10f),
                letterSpacing = 1.sp,
                modifier = Modifier
                    .background(if (customEnabled) Sha.pp else Color.Transparent)
                    .border(1.dp, Sha.ppDim.copy(alpha = 0.5f), Sha.shape)
                    .clickableNoRipple {
                        Haptics.select()
                        onSelect(FeeChoice.CUSTOM)
                    }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
            )
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier
                    .weight(1f)
                    .border(1.dp, if (customEnabled) Sha.pp else Sha.ppDim.copy(alpha = 0.4f), Sha.shape)
                    .padding(8.dp),
            ) {
                // Placeholder shown beneath the empty field
                if (customText.isEmpty()) {
                    // Drawn before the text field in the same Box, so the field's text sits over
                    // it. It vanishes as soon as any character is typed.
                    Text("sat/vB", color = Sha.ppDim, style = Sha.mono(13f))
                }
                // The Number keyboard is only a hint, so pasted or other text reaches onCustomText
                // unfiltered. Any parsing into customRate must happen in the caller.
                BasicTextField(
                    value = customText,
                    onValueChange = onCustomText,
                    textStyle = Sha.mono(13f).copy(color = Sha.pp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    cursorBrush = SolidColor(Sha.pp),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.width(8.dp))
            Text("sat/vB", color = Sha.ppDim, style = Sha.mono(9f))
        }

        // Flags a custom rate above three times the fast preset.
        if (choice == FeeChoice.CUSTOM && presets != null && customRate != null && customRate > presets.fast * 3) {
            // The check is strictly greater than. With fast = 20, a custom rate of 60 shows no
            // note and 61 does. Without presets the note never appears.
            Text(
                stringResource(R.string.wiz_fee_high_note, fmt(presets.fast)),
                color = Sha.pp,
                style = Sha.mono(9f),
            )
        }
    }
}
