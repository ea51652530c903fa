/*
 * A zero-argument callback that passes its captured context, action and five states to
 * backupExportLambda11 on each call. The states are shared objects, so any writes are seen
 * wherever they are read.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState

class BackupExportLambda11(
    private val flagState: MutableState<Boolean>,
    private val context: Context,
    private val action: () -> Unit,
    private val messageState: MutableState<String?>,
    private val textState: MutableState<String>,
    private val secondTextState: MutableState<String>,
    private val secondFlagState: MutableState<Boolean>
) : () -> Unit {
    /**
     * The arguments go in declaration order, which must match the parameter order of
     * backupExportLambda11.
     */
    override fun invoke(): Unit = backupExportLambda11(flagState, context, action, messageState, textState, secondTextState, secondFlagState)
}
