/*
 * Shows, for every Stratum.Pool entry, the values a miner needs, each in a row that copies itself
 * to the clipboard when tapped. On entry the pool directory is refreshed once, and directoryTick
 * then rebuilds the pool cards under key so they read the entries again. A copied value is tracked
 * in `copied`, which every SetupField compares against its own value to show the copied label, and
 * a timed effect clears it. The first tracked address fills the user field, with a placeholder
 * when there is none.
 */
package com.dalvitor.pyblock.ui.screens.setup

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.data.store.AddressStore
import com.dalvitor.pyblock.data.store.PoolDirectory
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.BlakeAppTile
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.mining.PyPool
import com.dalvitor.pyblock.ui.theme.MarqueeTitle
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import com.dalvitor.pyblock.ui.theme.Starfield
import com.dalvitor.pyblock.ui.theme.moduleFrame
import kotlinx.coroutines.delay

/**
 * How to point a miner at each pool: its stratum URL (stratum2 with the authority key for SV2
 * pools), the first tracked address as the user and any password. Tapping a value copies it.
 * Ends with the companion BLAKE app.
 */
@Composable
fun MinerSetupScreen() {
    val ctx = LocalContext.current
    val addresses by AddressStore.addresses.collectAsState()
    var copied by remember { mutableStateOf<String?>(null) }
    // The endpoints come from the pool directory; recomposing after the refresh shows them.
    var directoryTick by remember { mutableStateOf(0) }
    // Runs once per entry to the screen; the tick is bumped after refresh returns, whatever its
    // result.
    LaunchedEffect(Unit) { PoolDirectory.refresh(); directoryTick++ }
    // Each new copied value restarts the 1.5 s timer. Copying the same value again leaves the key
    // unchanged, so the running timer is not restarted.
    LaunchedEffect(copied) { if (copied != null) { delay(1500); copied = null } }
    // Shared by all fields: a tap plays a haptic, puts the value on the clipboard under an empty
    // label, and marks it as copied.
    val copy: (String) -> Unit = { v ->
        Haptics.tap()
        ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("", v))
        copied = v
    }
    // Null when no address is tracked; the user field then shows the placeholder and cannot be
    // copied.
    val user = addresses.firstOrNull()?.address
    Box(Modifier.fillMaxSize().background(PyTheme.bg)) {
        Starfield()
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp)) {
            MarqueeTitle(stringResource(R.string.setup_title))
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.setup_subtitle), color = PyTheme.cyan.copy(alpha = 0.8f), style = PyType.mono(12f))
            Spacer(Modifier.height(14.dp))
            // A new tick discards and recreates everything inside, so each pool's fields are
            // composed afresh.
            key(directoryTick) {
                for (pool in Stratum.Pool.entries) {
                    val color = PyPool.color(pool.key)
                    Column(Modifier.fillMaxWidth().moduleFrame(color).padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(pool.displayName, color = color, style = PyType.mono(14f), modifier = Modifier.weight(1f))
                            if (pool.state == "legacy") Text(stringResource(R.string.shm_mining_legacy).uppercase(),
                                color = PyTheme.faint, style = PyType.mono(9f))
                            pool.feeDisplay?.let { Spacer(Modifier.width(8.dp)); Text(it, color = PyTheme.primaryDim, style = PyType.mono(10f)) }
                        }
                        SetupField(stringResource(R.string.setup_config_stratum_url), pool.url, copied, copy)
                        // The authority key row appears only for pools that need SV2.
                        if (pool.needsSV2) SetupField(stringResource(R.string.setup_config_authority_pubkey), pool.authorityPubkey, copied, copy)
                        SetupField(stringResource(R.string.setup_config_user), user, copied, copy,
                            stringResource(R.string.setup_username_address_placeholder))
                        // The password is always the literal "x".
                        SetupField(stringResource(R.string.setup_config_password), "x", copied, copy)
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
            // Nothing to point a miner at until the directory answers.
            if (directoryTick > 0 && Stratum.Pool.entries.all { it.endpoint == null })
                // Shown only after the refresh has finished (tick above 0) and no pool has an
                // endpoint.
                Text(stringResource(R.string.setup_pools_unavailable), color = PyTheme.danger, style = PyType.mono(10f))
            Text(stringResource(R.string.setup_workers_appear_note), color = PyTheme.primaryDim, style = PyType.mono(10f))
            Spacer(Modifier.height(16.dp))
            BlakeAppTile()
        }
    }
}

/** A labelled value that copies itself when tapped; [missing] (or a dash) stands in for no value. */
@Composable
private fun SetupField(label: String, value: String?, copied: String?, onCopy: (String) -> Unit, missing: String = "—") {
    // A null value makes the row inert. Any row whose value equals the copied one shows the copied
    // label, so two pools with the same URL would both change. The label column is fixed at 88 dp,
    // and the value is kept to one line, ellipsized.
    Row(
        Modifier.fillMaxWidth().clickableNoRipple { if (value != null) onCopy(value) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label.uppercase(), color = PyTheme.faint, style = PyType.mono(9f), modifier = Modifier.width(88.dp))
        Text(
            when (value) { null -> missing; copied -> stringResource(R.string.shmt_mtool_copied); else -> value },
            color = if (value == null) PyTheme.faint else PyTheme.fg, style = PyType.mono(11f),
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
    }
}
