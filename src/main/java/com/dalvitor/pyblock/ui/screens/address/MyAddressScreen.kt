package com.dalvitor.pyblock.ui.screens.address

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvitor.pyblock.data.store.PoolDirectory
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.sha.Sha
import kotlinx.coroutines.delay

/**
 * My Address: the tracked addresses, the workers of the selected one, and
 * pull-to-refresh to reload them.
 */
@Composable
fun MyAddressScreen(onBack: () -> Unit = {}) {
    val model: MyAddressViewModel = viewModel()
    val state by model.state.collectAsState()
    val context = LocalContext.current
    var showQr by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf<String?>(null) }
    // Keyed on context so the lambda is rebuilt only when the context changes.
    val copy = remember(context) {
        { value: String ->
            Haptics.tap()
            context.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("", value))
            // Setting the same value again leaves the state unchanged, so the clear timer keeps
            // its first 1.5 s instead of restarting.
            copied = value
        }
    }
    // Clear the "copied" flash after a short delay.
    LaunchedEffect(copied) {
        if (copied != null) {
            delay(1500)
            copied = null
        }
    }
    // Refresh the pool directory once when the screen opens.
    LaunchedEffect(Unit) { PoolDirectory.refresh() }
    val tracked = state.addresses
    // Falls back to the first tracked address when the selected one is no longer tracked; null
    // only when the list is empty.
    val sel = tracked.firstOrNull { it.address == state.selected } ?: tracked.firstOrNull()
    val payouts = state.workers
    // A missing worker payload shows as an empty list instead of null.
    val workers = payouts?.worker ?: emptyList()
    val refreshing = state.loading
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { model.refresh() },
        modifier = Modifier.fillMaxSize().background(Sha.bg),
    ) {
        // The whole screen scrolls as one list.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
        ) {
            addressContent(tracked, sel, model, copy, workers, showQr, copied)
        }
    }
}
