/*
 * A () -> Unit callback that starts the model download held in a NeedsModels translation result.
 * The results come back through the lambdas passed here: a further models request goes to
 * pendingDialog, finished text goes to translatedText, and an error message goes to
 * translateError.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.chat.ChatTranslator
import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.NostrClient
import kotlinx.coroutines.CoroutineScope

class DownloadTranslationModelsAction(
    val scope: CoroutineScope,
    val isTranslating: MutableState<Boolean>,
    val message: DMMessage,
    val context: Context,
    val parsed: ChatTranslator.Result.NeedsModels,
    val client: NostrClient,
    val peer: String,
    val pendingDialog: MutableState<ChatTranslator.Result?>,
    val translatedText: MutableState<String?>,
    val translateError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Content is fetched through the client by id and awaited inside fetchContent. A null
        // result clears translatedText, because it?.text yields null.
        parsed.download(
            context = context,
            peer = peer,
            fetchContent = { await(client.dmContent(it)) },
            onNeedsModels = { pendingDialog.value = it },
            onResult = { translatedText.value = it?.text },
            onError = { translateError.value = it },
            scope = scope,
        )
    }
}
