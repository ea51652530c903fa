/*
 * Draws one tappable row in a wallet list, showing a wallet's label and an address, with a badge
 * when it is backed up and a trailing chevron; each tap gives haptic feedback and then calls the
 * caller's handler.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BackupStatus
import com.dalvitor.pyblock.data.wallet.BdkNode
import com.dalvitor.pyblock.data.wallet.RicochetHistory
import com.dalvitor.pyblock.data.wallet.RicochetRecord
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.components.SecureFlag
import com.dalvitor.pyblock.ui.screens.airgap.AirGapHubScreen
import com.dalvitor.pyblock.ui.screens.vault.SetPasswordScreen
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless: everything shown comes from the arguments, and backedUp alone decides whether the
 * badge appears, so the caller must supply the backup state.
 */
@Composable
private fun WalletRow(node: BdkNode, w: VanityWallet, backedUp: Boolean, onClick: () -> Unit) {
    // Modifier order matters: the 6dp vertical padding sits outside the clickable area as spacing
    // between rows, while the 14dp padding comes after clickableNoRipple, so it lies inside the
    // touch target and enlarges it. Haptics.tap runs before onClick on each tap.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp)
            .clickableNoRipple { Haptics.tap(); onClick() }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("◇", color = Sha.pp, style = Sha.mono(10f))
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives this column all the width left over by the fixed glyphs, pushing the
        // badge and chevron to the right edge.
        Column(Modifier.weight(1f)) {
            Text(w.label, color = Sha.pp, style = Sha.mono(13f))
            // Uses the address from the node when firstReceiveAddress returns one; on null it
            // falls back to the address stored on the wallet.
            Text(node.firstReceiveAddress() ?: w.address, color = PyTheme.label, style = Sha.mono(10f))
        }
        // Marks a wallet that has been backed up.
        if (backedUp) Text("♻", color = Sha.ok, fontSize = 10.sp, modifier = Modifier.padding(end = 6.dp))
        Text("›", color = PyTheme.label, fontSize = 16.sp)
    }
}
