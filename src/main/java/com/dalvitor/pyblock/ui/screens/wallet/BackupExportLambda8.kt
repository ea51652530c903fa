/*
 * A composable content lambda. Compose calls invoke with its Composer and change bitmask, and
 * invoke forwards these to backupExportLambda8. They follow sixteen captured values: two read-only
 * State sources, text, flag and message MutableStates, the context, an action, a coroutine scope,
 * the offline watch and the backup request.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class BackupExportLambda8(
    private val flagSource: State<Boolean>,
    private val valueSource: State<*>,
    private val firstTextState: MutableState<String>,
    private val firstFlagState: MutableState<Boolean>,
    private val secondFlagState: MutableState<Boolean>,
    private val thirdFlagState: MutableState<Boolean>,
    private val secondTextState: MutableState<String>,
    private val firstMessageState: MutableState<String?>,
    private val context: Context,
    private val action: () -> Unit,
    private val secondMessageState: MutableState<String?>,
    private val thirdTextState: MutableState<String>,
    private val fourthFlagState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val watch: OfflineWatch,
    private val request: BackupExport.Request
) : (Composer, Int) -> Unit {
    /**
     * composer and changed always go last, after the sixteen captured values in declaration order,
     * matching the parameters of backupExportLambda8.
     */
    override fun invoke(composer: Composer, changed: Int): Unit = backupExportLambda8(flagSource, valueSource, firstTextState, firstFlagState, secondFlagState, thirdFlagState, secondTextState, firstMessageState, context, action, secondMessageState, thirdTextState, fourthFlagState, scope, watch, request, composer, changed)
}
