/*
 * Translation toggle for one message: it passes the translation captured at construction and the
 * writable translationState to toggleTranslation, along with the context and scope.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.nostr.NostrEvent
import kotlinx.coroutines.CoroutineScope

internal class TranslateAction(
    val translation: MsgTranslation,
    val context: Context,
    val scope: CoroutineScope,
    val message: NostrEvent,
    val translationState: MutableState<MsgTranslation>,
) : () -> Unit {
  override fun invoke(): Unit {
    return toggleTranslation(translation, context, scope, message, translationState)
  }
}
