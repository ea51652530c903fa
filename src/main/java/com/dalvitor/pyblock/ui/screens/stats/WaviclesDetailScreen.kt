package com.dalvitor.pyblock.ui.screens.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlinx.coroutines.delay

// Wavicles stats screen with pull-to-refresh and a reload every 20 seconds.
@Composable
fun WaviclesDetailScreen(
    onBack: () -> Unit,
) {
    val viewModel: WaviclesDetailViewModel = viewModel()
    val state by viewModel.state.collectAsState()

    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves; the first timed reload comes 20 seconds in.
    LaunchedEffect(Unit) {
        while (true) {
            delay(20_000)
            viewModel.refresh()
        }
    }

    val stats = state.stats
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PyTheme.bg),
        contentAlignment = Alignment.TopStart,
    ) {
    // The spinner shows only while loading and loaded are both true, so loading before loaded is
    // set never shows the pull-to-refresh spinner.
    PullToRefreshBox(
        isRefreshing = state.loading && state.loaded,
        onRefresh = { viewModel.refresh() },
        modifier = Modifier.fillMaxSize(),
    ) {
        WaviclesDetailContent(
            stats = stats,
            onBack = onBack,
            state = state,
        )
    }
    }
}

@Composable
private fun BoxScope.WaviclesDetailContent(
    stats: WaviclesStats?,
    onBack: () -> Unit,
    state: WaviclesUiState,
) {
}
