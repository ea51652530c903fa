/*
 * Turns a send request into a () -> Unit callback. Each call passes the captured text, bundles,
 * status and input to handleSend, along with the stored scope.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class DMSendAction(
    val text: String,
    val bundles: List<ReceiptBundle>,
    val context: Context,
    val send: (String, List<ReceiptBundle>, String) -> Unit,
    val status: String,
    val scope: CoroutineScope,
    val input: String,
) : () -> Unit {
    override fun invoke() {
        handleSend(text, bundles, context, send, status, scope, input)
    }
}
