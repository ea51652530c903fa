/*
 * Declares a private Box-scoped composable that receives WAVICLES stats, a back action and the
 * detail state; its body emits nothing.
 */
package com.dalvitor.pyblock.ui.screens.stats

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.dalvitor.pyblock.data.model.WaviclesStats

@Composable
private fun BoxScope.WaviclesDetailContent(
    stats: WaviclesStats?,
    onBack: () -> Unit,
    state: WaviclesUiState,
) {
}
