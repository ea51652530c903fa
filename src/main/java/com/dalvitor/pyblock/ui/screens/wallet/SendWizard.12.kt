package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.ui.sha.Sha

// Hands the reviewed transaction's PSBT (base64) to the callback.
private fun stepReviewAction(onReview: (String) -> Unit, r: Reviewed) = onReview(r.preview.psbtB64)

@Composable private fun divider() =
    Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.ppDim.copy(alpha = 0.2f)))

// One label/value line of the review screen: fixed-width dimmed label, value fills the rest.
@Composable private fun reviewRow(k: String, v: String, size: Float = 13f, color: Color = Sha.pp) {
    // Top alignment keeps the label beside the value's first line when a long value wraps onto
    // several lines.
    Row(modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        // The 2dp top padding nudges the 9sp label down toward the larger value text's first line.
        Text(k, modifier = Modifier.width(70.dp).padding(top = 2.dp),
            color = Sha.ppDim, letterSpacing = 1.sp, style = Sha.mono(9f))
        // The weight takes whatever width is left after the 70dp label, so long values wrap
        // instead of overflowing.
        Text(v, modifier = Modifier.weight(1f),
            color = color, style = Sha.mono(size))
    }
}
