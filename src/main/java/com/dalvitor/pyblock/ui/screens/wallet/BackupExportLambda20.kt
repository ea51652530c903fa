/*
 * A zero-argument callback that passes its captured values to backupExportLambda20 on each call.
 * These are the offline watch, two separate contexts, the coroutine scope, the export request, and
 * the dialog's flag, message and text states.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class BackupExportLambda20(
    private val watch: OfflineWatch,
    private val context: Context,
    private val scope: CoroutineScope,
    private val firstFlagState: MutableState<Boolean>,
    private val firstMessageState: MutableState<String?>,
    private val secondFlagState: MutableState<Boolean>,
    private val secondMessageState: MutableState<String?>,
    private val otherContext: Context,
    private val request: BackupExport.Request,
    private val thirdFlagState: MutableState<Boolean>,
    private val textState: MutableState<String>
) : () -> Unit {
    /**
     * Both contexts pass through unchanged, in their declared positions. Swapping the fields would
     * pass the wrong context to backupExportLambda20.
     */
    override fun invoke(): Unit = backupExportLambda20(watch, context, scope, firstFlagState, firstMessageState, secondFlagState, secondMessageState, otherContext, request, thirdFlagState, textState)
}
