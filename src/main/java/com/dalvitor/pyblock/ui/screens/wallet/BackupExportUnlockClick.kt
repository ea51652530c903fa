package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback that passes its captured scope, context and states to
 * backupExportUnlockClick on every call.
 */
class BackupExportUnlockClick(
    private val scope: CoroutineScope,
    private val flagState: MutableState<Boolean>,
    private val context: Context,
    private val messageState: MutableState<String>,
    private val secondFlagState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke(): Unit = backupExportUnlockClick(scope, flagState, context, messageState, secondFlagState)
}
