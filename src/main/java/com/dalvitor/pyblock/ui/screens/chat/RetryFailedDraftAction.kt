/*
 * A () -> Unit callback that resends a failed draft through retryFailedDraft.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class RetryFailedDraftAction(
    val failedDraftText: String?,
    val failedDraftBundles: List<ReceiptBundle>,
    val context: Context,
    val send: (String, List<ReceiptBundle>, String) -> Unit,
    val manualText: String,
    val scope: CoroutineScope,
    val input: String,
) : () -> Unit {
    override fun invoke() {
        // When failedDraftText is null the call does nothing. Otherwise the draft and its bundles
        // are passed on with the stored send callback, manual text, scope and input.
        failedDraftText?.let { draft ->
            retryFailedDraft(
                draft, failedDraftBundles,
                context, send, manualText, scope, input)
        }
    }
}
