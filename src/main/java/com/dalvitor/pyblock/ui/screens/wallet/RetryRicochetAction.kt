/*
 * Packs the arguments of a ricochet retry into a plain function object, so a UI callback can start
 * the retry with no arguments.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.wallet.RicochetRecord
import kotlinx.coroutines.CoroutineScope

internal class RetryRicochetAction(
    val scope: CoroutineScope,
    val retryingState: MutableState<Boolean>,
    val retryErrState: MutableState<String?>,
    val context: Context,
    val record: RicochetRecord,
) : () -> Unit {
    override fun invoke() {
        // Each invocation forwards the same captured fields to launchRetryRicochet.
        launchRetryRicochet(
            scope = scope,
            retryingState = retryingState,
            retryErrState = retryErrState,
            context = context,
            record = record,
        )
    }
}
