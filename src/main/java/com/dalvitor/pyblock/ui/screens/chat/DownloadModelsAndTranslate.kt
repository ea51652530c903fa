/*
 * Downloads the translation models a message needs and reports progress in trDownload as a
 * message-id and percent pair. On success it hands the message and need.source to translate; on
 * failure it stores a note in translations.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.data.chat.ChatTranslator
import com.dalvitor.pyblock.data.chat.DmTranslations
import com.dalvitor.pyblock.data.chat.TranslationModels
import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.NostrClient

import kotlinx.coroutines.CoroutineScope

internal suspend fun downloadModelsAndTranslate(
    message: DMMessage,
    context: Context,
    need: ChatTranslator.Result.NeedsModels,
    client: NostrClient,
    peerKey: String,
    trDownload: MutableState<Pair<String, Int>?>,
    trScope: CoroutineScope,
    translations: MutableState<DmTranslations>,
    askModels: MutableState<Pair<DMMessage, ChatTranslator.Result.NeedsModels>?>,
    askSource: MutableState<Pair<DMMessage, List<String>>?>,
) {
    trDownload.value = message.id to 0
    // Progress is an integer percent of done over total. For example, 3 of 4 gives 300 / 4 = 75,
    // and a total of 0 gives 0 instead of dividing by zero.
    val outcome = TranslationModels.download(context, need.keys) { done, total ->
        trDownload.value = message.id to if (total > 0) (done * 100 / total).toInt() else 0
    }
    // Cleared before branching, so the progress indicator goes away whether the download succeeded
    // or failed.
    trDownload.value = null
    when (outcome) {
        TranslationModels.Outcome.Done -> translate(
            trScope, context, client, peerKey, translations, askModels, askSource, message, need.source,
        )
        TranslationModels.Outcome.Failed -> {
            // Record a download-failed note for this message.
            val msg = client.state.value.conversations[peerKey]
                ?.find { it.id == message.id }
            // The message is looked up by id in the client's current conversation and may be null.
            // The timestamp is in seconds.
            translations.value = translations.value.withNote(
                message.id, message.text, DmTranslations.Note.DOWNLOAD_FAILED, msg,
                System.currentTimeMillis() / 1000,
            )
        }
    }
}
