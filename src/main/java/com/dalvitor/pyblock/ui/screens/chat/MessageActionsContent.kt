/*
 * Wraps messageActionsContent as a composable lambda, so one message's action sheet can be passed
 * as slot content. Reply, copy, share and delete each come with a can* flag. The message, its
 * share, sticker and voice-note forms, the translation and the reply target are fixed at
 * construction. Because of its @Composable marker, invoke can only be called during composition.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.chat.StickerCode
import com.dalvitor.pyblock.data.chat.VoiceNote
import com.dalvitor.pyblock.data.nostr.NostrEvent
import kotlinx.coroutines.CoroutineScope

internal class MessageActionsContent(
    val onReply: () -> Unit,
    val canReply: Boolean,
    val onCopy: () -> Unit,
    val canCopy: Boolean,
    val translation: MsgTranslation,
    val context: Context,
    val scope: CoroutineScope,
    val message: NostrEvent,
    val shareMsg: ChatShareMsg?,
    val sticker: StickerCode?,
    val voiceNote: VoiceNote.Note?,
    val onShare: () -> Unit,
    val canShare: Boolean,
    val onDelete: () -> Unit,
    val canDelete: Boolean,
    val onReport: () -> Unit,
    val onBlock: () -> Unit,
    val onDismiss: () -> Unit,
    val onDm: (String) -> Unit,
    val replyTo: MutableState<NostrEvent?>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke(): Unit {
    return messageActionsContent(onReply, canReply, onCopy, canCopy, translation, context, scope, message, shareMsg, sticker, voiceNote, onShare, canShare, onDelete, canDelete, onReport, onBlock, onDismiss, onDm, replyTo)
  }
}
