/*
 * Holds every input of one chat message row and renders it through messageRow when invoked during
 * composition, so a row can be passed around as a composable lambda. Display data such as author,
 * text, avatar, reactions, send status, reply preview, zap total, translation and media URL arrive
 * as plain values. Each user gesture has its own callback.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.Composable
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.data.nostr.Reaction
import com.dalvitor.pyblock.data.nostr.ReleaseAnnouncement
import com.dalvitor.pyblock.data.nostr.SendStatus

/**
 * sendStatus, replyTarget, translatedText, mediaUrl and announcement may be null and are forwarded
 * as they are.
 */
internal class MessageRowContent(
    val message: NostrEvent,
    val mine: Boolean,
    val authorName: String,
    val verified: Boolean,
    val announcement: ReleaseAnnouncement?,
    val createdAt: Long,
    val text: String,
    val avatarUrl: String,
    val reactions: List<Reaction>,
    val sendStatus: SendStatus?,
    val myPubkey: String,
    val replyTarget: NostrEvent?,
    val replyPreview: String,
    val zapTotal: Long,
    val highlighted: Boolean,
    val onReact: (String) -> Unit,
    val onDm: (String) -> Unit,
    val onReply: () -> Unit,
    val onCopy: () -> Unit,
    val onLongPress: () -> Unit,
    val onTranslate: () -> Unit,
    val onShare: () -> Unit,
    val onRetry: () -> Unit,
    val onDelete: () -> Unit,
    val onOpenProfile: () -> Unit,
    val onOpenLink: (String) -> Unit,
    val showAvatar: Boolean,
    val showName: Boolean,
    val onZap: () -> Unit,
    val translatedText: String?,
    val onMention: (String) -> Unit,
    val mediaUrl: String?,
    val isFirst: Boolean,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
    val defaults: Int,
    val defaults1: Int,
) : @Composable () -> Unit {
  /**
   * The masks are Compose's own bookkeeping of the first build and are not forwarded.
   */
  @Composable
  override fun invoke(): Unit {
    // The arguments follow messageRow's parameter order exactly. Many neighbours share a type,
    // such as the () -> Unit callbacks and the Boolean flags, so a swap here would still compile
    // but would wire up the wrong handler.
    return messageRow(message, mine, authorName, verified, announcement, createdAt, text, avatarUrl, reactions, sendStatus, myPubkey, replyTarget, replyPreview, zapTotal, highlighted, onReact, onDm, onReply, onCopy, onLongPress, onTranslate, onShare, onRetry, onDelete, onOpenProfile, onOpenLink, showAvatar, showName, onZap, translatedText, onMention, mediaUrl, isFirst)
  }
}
