/*
 * A (String) -> Unit callback that translates one DM message using a hint supplied by the caller.
 * Each call passes the message id and hint to translate, which fetches the content by id through
 * the client. The results go into shared state: the busy flag to isTranslating, a models request
 * to pendingDialog, and the result text to translatedText. A null result clears translatedText.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.chat.ChatTranslator
import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.NostrClient
import kotlinx.coroutines.CoroutineScope

class TranslateWithHintAction(
    val message: DMMessage,
    val isTranslating: MutableState<Boolean>,
    val scope: CoroutineScope,
    val context: Context,
    val client: NostrClient,
    val peer: String,
    val pendingDialog: MutableState<ChatTranslator.Result?>,
    val translatedText: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(hint: String) {
        translate(
            msgId = message.id,
            hint = hint,
            fetchContent = { id -> await(client.dmContent(id)) },
            peerId = peer,
            isTranslatingSetter = { isTranslating.value = it },
            scope = scope,
            context = context,
            onNeedsModels = { pendingDialog.value = it },
            onResult = { result -> translatedText.value = result?.text },
        )
    }
}
