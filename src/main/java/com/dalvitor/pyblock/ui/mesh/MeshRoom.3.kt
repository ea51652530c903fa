package com.dalvitor.pyblock.ui.mesh

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import kotlinx.coroutines.delay

// Tapping the title copies the report to the clipboard and shows a "copied" label for two seconds.
@Composable
fun DiagnosticsCopyRow(title: String, caption: String, report: () -> String) {
    val context = LocalContext.current
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied, so the timer starts when it turns true; further taps while it is true keep
    // the key unchanged and do not restart the two seconds.
    LaunchedEffect(copied) {
        if (copied) {
            delay(2_000)
            copied = false
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        LineText(
            if (copied) stringResource(R.string.blk_copied_3) else title,
            Sha.mono(9f, FontWeight.ExtraBold),
            Sha.pp,
            Modifier
                .border(1.dp, Sha.pp.copy(alpha = 0.6f), Sha.shape)
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .clickableNoRipple {
                    // If no clipboard service is available, the tap does nothing: no haptic and no
                    // label.
                    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    if (manager != null) {
                        // report() runs only here, on tap; an exception from it or from the
                        // clipboard stays inside the click handler, and the haptic and label still
                        // follow.
                        runCatching {
                            manager.setPrimaryClip(ClipData.newPlainText("diagnostics", report()))
                        }
                        Haptics.tap()
                        copied = true
                    }
                },
        )
        Text(caption, style = Sha.mono(7f), color = Sha.faint)
    }
}
