package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Help text: a title, the label of the dismiss button and a list of
 * text pairs.
 */
data class PaynymHelpText(
    val title: String,
    val gotIt: String,
    val points: List<Pair<String, String>>,
)

/** Help sheet for PayNyms: each point as a heading over its explanation, then the dismiss button. */
@Composable
fun PaynymHelpDialog(onDismiss: () -> Unit, t: PaynymHelpText) {
    sheetBox(t.title, Sha.pp, onDismiss) {
        t.points.forEach { (title, body) ->
            Text(title, color = Sha.pp, letterSpacing = 1.sp, style = Sha.mono(11f))
            Spacer(Modifier.height(4.dp))
            Text(body, color = Sha.ppDim, style = Sha.mono(10f))
            Spacer(Modifier.height(14.dp))
        }
        sheetBtn(t.gotIt, Sha.pp, filled = true) { onDismiss() }
    }
}
