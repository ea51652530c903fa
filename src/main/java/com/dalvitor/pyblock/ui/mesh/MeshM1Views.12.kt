package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import kotlinx.coroutines.delay

@Composable
fun MeshNearbyBanner() {
    // Null means no banner. Only the latest event is kept, and earlier ones are overwritten.
    val msg = remember { mutableStateOf<String?>(null) }
    // nearbyEvents is a SharedFlow, not a StateFlow, so subscribe instead of
    // reading .value. Banner stays until dismissed or 6s elapses.
    LaunchedEffect(Unit) { Mesh.nearbyEvents.collect { msg.value = it } }
    // Keyed on the message, so a new message cancels the pending delay and restarts the 6s count,
    // while an identical string leaves the key unchanged and keeps the old timer.
    LaunchedEffect(msg.value) {
        if (msg.value != null) { delay(6000); msg.value = null }
    }
    msg.value?.let { text ->
        Text(
            text = androidx.compose.ui.res.stringResource(com.dalvitor.pyblock.R.string.mesh_notif_nearby, text),
            modifier = Modifier
                .fillMaxWidth()
                .background(Sha.ok.copy(alpha = 0.08f))
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clickableNoRipple { msg.value = null },
            color = Sha.ok, textAlign = TextAlign.Center, style = Sha.mono(10f, FontWeight.ExtraBold),
        )
    }
}

// Tap handler of the nearby-notice toggle: flips the notice setting for the given peer.
private fun nearbyToggleTap(uid: String, on: Boolean) {
    Haptics.tap()
    // on is the current setting, so its inverse is stored.
    Mesh.setNearbyNotice(uid, !on)
}
