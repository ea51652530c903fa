package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.foundation.background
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.shaCard

// Polls while the screen is resumed; a new refresh tick restarts the polling.
@Composable
private fun SectionPoll(periodMs: Long = 20_000, load: suspend () -> Unit) {
    val tick by MiningModel.refreshTick.collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying on tick cancels the running loop and starts a fresh one each time the tick changes.
    LaunchedEffect(tick) {
        // The block is cancelled when the screen drops below RESUMED and started again on return,
        // so polling stops while the screen is in the background; this call suspends until the
        // lifecycle is destroyed.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            pollLoop(periodMs = periodMs, block = load)
        }
    }
}

@Composable
private fun SectionStatus(loaded: Boolean, offline: Boolean, color: Color) {
    // Loading takes precedence over offline; once loaded and online, nothing is drawn.
    if (!loaded) Text(stringResource(R.string.shm_mining_loading),
        color = color, style = Sha.mono(10f))
    else if (offline) Text(stringResource(R.string.shm_mining_offline),
        color = Sha.danger, style = Sha.mono(10f))
}

@Composable
private fun SectionSubtitle(s: String) {
    Text(s, color = Sha.ppDim, style = Sha.mono(10f))
}

@Composable
private fun StatusCard(badge: Pair<String, Color>? = null, content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .shaCard(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShaLine(
                stringResource(R.string.shm_mining_my_status),
                Sha.mono(11f, FontWeight.ExtraBold),
                Sha.ppDim, letterSpacing = 2.5.sp, fraction = 0.6f,
            )
            // Without a badge neither the spacer nor the label is emitted, so the title stands
            // alone.
            if (badge != null) {
                Spacer(Modifier.width(8.dp))
                // The badge color fills the background behind text drawn in the page background
                // color, kept to one line.
                Text(
                    badge.first,
                    style = Sha.mono(8f, FontWeight.ExtraBold),
                    color = Sha.bg, letterSpacing = 1.sp, maxLines = 1,
                    modifier = Modifier
                        .background(badge.second, Sha.shape)
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                )
            }
        }
        content()
    }
}
