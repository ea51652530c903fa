package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chat.ChatGif
import com.dalvitor.pyblock.data.net.ChatMediaRepo
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.data.util.ChatImage
import com.dalvitor.pyblock.ui.Haptics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// A photo chosen from the picker, posted like a pasted image. Reading the picked file and
// re-encoding it stay off the main thread; the upload and post are queued through PendingMedia.
suspend fun sendPickedMedia(
    client: NostrClient,
    ctx: Context,
    pendingScope: String,
    uri: Uri,
    uploading: MutableState<Boolean>,
    replyTo: MutableState<NostrEvent?>,
    reply: NostrEvent?,
    toLounge: Boolean,
) {
    // The 5_242_880-byte limit is 5 × 1024 × 1024, the same figure shown in the too-big message.
    val gif = withContext(Dispatchers.IO) { ChatImage.readIfGif(ctx, uri, 5_242_880) }
    if (gif is ChatImage.GifPick.TooBig) {
        client.setRejection(ctx.getString(R.string.chatx_gif_too_big, ChatGif.megabytes(5_242_880)))
        Haptics.warning()
        uploading.value = false
        return
    }
    val gifBytes = (gif as? ChatImage.GifPick.Gif)?.bytes
    // Only a still gets the JPEG re-encode; a GIF is uploaded as-is.
    val jpeg = if (gifBytes != null) null else withContext(Dispatchers.IO) { ChatImage.downscaleJpeg(ctx, uri) }
    // Cleared before queuing, so this flag only covers reading and re-encoding.
    uploading.value = false
    if (gifBytes == null && jpeg == null) {
        client.setRejection(ctx.getString(R.string.chat_image_upload_failed))
        Haptics.warning()
        return
    }
    // The reply target is cleared only after the read succeeds, so a failed pick keeps it; the
    // post uses the captured reply.
    replyTo.value = null
    Haptics.thock()
    PendingMedia.send(pendingScope, PendingMedia.Kind.Image) {
        val url: String? = when {
            // jpeg is non-null here, since the check above returns when both are null.
            gifBytes == null -> ChatMediaRepo.uploadImage(jpeg!!)
            else -> when (val up = ChatMediaRepo.uploadGif(gifBytes)) {
                is ChatMediaRepo.GifUpload.Ok -> up.url
                ChatMediaRepo.GifUpload.Unsupported -> { client.setRejection(ctx.getString(R.string.chatx_gif_unsupported)); null }
                ChatMediaRepo.GifUpload.Failed -> null
            }
        }
        val sent = url != null
        if (sent) client.post("pyblock:img?url=" + url!!, reply, toLounge)
        // Returns whether a post was made; Unsupported also sets a rejection, Failed sets none.
        sent
    }
}
