package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chat.ChatGif
import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.util.ChatImage
import com.dalvitor.pyblock.ui.Haptics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a picked image into the DM with [peerKey].
 * GIFs are sent as their raw bytes; anything else is re-encoded by [ChatImage.downscaleJpeg].
 */
internal class DMPhotoPickUpload(
    private val ctx: Context,
    private val peerKey: String,
    private val uri: Uri,
    private val hint: MutableState<String?>,
    private val uploading: MutableState<Boolean>,
    private val replyTo: MutableState<DMMessage?>,
    private val client: NostrClient,
    private val reply: String?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // GIFs are capped at the DM size limit.
        val ceiling = ChatGif.MAX_DM_BYTES
        // Both reads run on Dispatchers.IO; the state writes after them run back in the caller's
        // context.
        val bytes = when (val gif = withContext(Dispatchers.IO) { ChatImage.readIfGif(ctx, uri, ceiling) }) {
            // An oversized GIF is not retried as a still; it ends here, clearing the
            // upload flag before returning.
            ChatImage.GifPick.TooBig -> {
                Haptics.warning()
                hint.value = ctx.getString(R.string.chatx_gif_too_big, ChatGif.megabytes(ceiling))
                uploading.value = false
                return
            }
            is ChatImage.GifPick.Gif -> gif.bytes
            ChatImage.GifPick.NotGif -> withContext(Dispatchers.IO) { ChatImage.downscaleJpeg(ctx, uri) }
        }
        // Cleared before the null check, so a failed read also ends the upload indicator.
        uploading.value = false
        // Null bytes from either branch: warn and stop, leaving replyTo set so the reply target
        // survives.
        if (bytes == null) {
            Haptics.warning()
            hint.value = ctx.getString(R.string.chat_image_upload_failed)
            return
        }
        // The reply target is cleared only once there are bytes to send.
        replyTo.value = null
        Haptics.thock()
        // Queue the upload as pending media for this DM.
        PendingMedia.send(
            PendingMedia.dm(peerKey),
            PendingMedia.Kind.Image,
            uploadImageAction(
                bytes, client, toPubkey = peerKey, replyId = reply,
            ),
        )
    }
}
