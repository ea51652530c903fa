/*
 * Holds a stored composable lambda that renders one MiningNote from a string resource.
 */
package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvitor.pyblock.R

private val COPY_METHODS_SHELL: @Composable () -> Unit = {
    MiningNote(stringResource(R.string.shm_mining_carousel_no_address))
}
