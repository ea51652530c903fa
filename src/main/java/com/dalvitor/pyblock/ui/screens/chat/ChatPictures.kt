package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chat.DecodeContract
import com.dalvitor.pyblock.data.chat.MediaSniff
import com.dalvitor.pyblock.data.net.ChatMediaRepo
import com.dalvitor.pyblock.data.nostr.DMCrypto
import com.dalvitor.pyblock.media.IsolatedDecoder
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.stickers.animationsRemoved
import com.dalvitor.pyblock.ui.stickers.LocalStickersLive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a peer's picture: the bytes are sniffed first, and only a recognised image is
 * decoded in the [IsolatedDecoder]. Returns null when the bytes are not an image or the
 * decode fails.
 */
suspend fun decodePeerPicture(bytes: ByteArray, maxEdge: Int = 1_600): ChatPic? {
    val img = MediaSniff.image(bytes) ?: return null
    // The sniff gates the decode, so bytes that are not a recognised image never reach the
    // decoder; only a sniffed GIF is decoded as animated.
    val ok = IsolatedDecoder.decode(
        bytes, if (img == MediaSniff.Image.GIF) DecodeContract.MODE_GIF else DecodeContract.MODE_STILL, maxEdge)
        as? DecodeContract.Result.Ok
        ?: return null
    return withContext(Dispatchers.Default) {
        // Building the picture runs off the main thread, and any exception there becomes null, the
        // same as a failed decode.
        runCatching { ChatPic.of(ok.frames) }.getOrNull()
    }
}

/**
 * A peer picture in a chat bubble: served from the in-memory byte cache, else fetched through
 * [ChatMediaRepo] under the given host policy, then decoded and painted.
 *
 * @param allowed the host policy for the fetch; the chat's [ChatImageHost] by default.
 */
@Composable
fun ChatPicture(
    url: String,
    crop: Boolean,
    modifier: Modifier,
    allowed: (String) -> Boolean = ChatImageHost::isAllowed,
    onClick: (() -> Unit)? = null,
) {
    val chat = stringResource(R.string.chatx_img_failed)
    val load = remember(url, allowed) {
        suspend {
            // The cache holds the fetched bytes, not the decoded picture; a failed fetch is never
            // cached, so a retry fetches again.
            ChatPicCache.get(url)
                ?: ChatMediaRepo.fetchImage(url, allowed = allowed)?.also { ChatPicCache.put(url, it) }
        }
    }
    ChatPictureOf(url, crop, modifier, chat, onClick, load)
}

/**
 * A peer's encrypted picture. The fetched blob is opened with the reference's key and nonce
 * off the main thread, kept in the in-memory cache, and only then decoded.
 */
@Composable
fun EncryptedChatPicture(
    ref: DMCrypto.ImageRef,
    crop: Boolean,
    modifier: Modifier,
    onClick: (() -> Unit)? = null,
) {
    // Keyed by the content hash with a prefix, so encrypted entries stay apart from the plain URL
    // keys used by ChatPicture.
    val ck = "eimg:" + ref.sha
    val chat = stringResource(R.string.f5m_enc_photo_cant_open)
    val load = remember(ref) {
        suspend {
            val key = "eimg:" + ref.sha
            // A hit returns the already opened bytes, skipping both the fetch and DMCrypto.open;
            // only a successful open is cached.
            ChatPicCache.get(key)
                ?: ChatMediaRepo.fetchEncrypted(ref.url)?.let { blob ->
                    withContext(Dispatchers.Default) {
                        DMCrypto.open(blob, ref.key, ref.nonce, ref.sha)
                    }
                }?.also { ChatPicCache.put(key, it) }
        }
    }
    ChatPictureOf(ck, crop, modifier, chat, onClick, load)
}

/** Loads and decodes the picture for [ck] once, showing a spinner, the picture or a retry line. */
@Composable
private fun ChatPictureOf(
    ck: String,
    crop: Boolean,
    modifier: Modifier,
    chatFailedText: String,
    onClick: (() -> Unit)?,
    load: suspend () -> ByteArray?,
) {
    // Seeded from the decoded cache, so a bubble that scrolls back in paints at once without
    // calling load.
    val pic = remember(ck) { mutableStateOf(ChatPicDecoded.get(ck)) }
    val gone = remember(ck) { mutableStateOf(false) }
    // A key of the effect below; bumping it reruns the load.
    val tries = remember(ck) { mutableStateOf(0) }

    LaunchedEffect(ck, tries.value) {
        // Already decoded, from the cache or an earlier run, so neither load nor decode runs
        // again.
        if (pic.value != null) return@LaunchedEffect
        val bytes = load()
        // Sniff the bytes and decode them in the isolated worker.
        val decoded = if (bytes != null) decodePeerPicture(bytes) else null
        if (decoded != null) {
            ChatPicDecoded.put(ck, decoded)
            pic.value = decoded
            gone.value = false
        } else {
            // A failed fetch, open or decode all end here and show the retry line.
            gone.value = true
        }
    }

    // Clipped so the picture never paints outside its bubble; clickable only once decoded.
    val body =
        modifier.clipToBounds().then(
            if (onClick != null && pic.value != null) Modifier.clickableNoRipple(onClick) else Modifier
        )
    Box(body, contentAlignment = Alignment.Center) {
        val p = pic.value
        if (p != null) {
            ChatPicView(p, crop, Modifier.fillMaxSize())
        } else if (gone.value) {
            ShaLine(
                "↻ $chatFailedText",
                Sha.mono(8f),
                Sha.faint,
                Modifier
                    .clickableNoRipple {
                        // Clearing the flag shows the spinner while the rerun loads.
                        gone.value = false
                        tries.value = tries.value + 1   // one more try
                    }
                    .padding(8.dp),
            )
        } else {
            CircularProgressIndicator(Modifier.size(22.dp), color = Sha.pp, strokeWidth = 2.dp)
        }
    }
}

/** Paint a decoded picture: the frames frame by frame, else the still. */
@Composable
private fun ChatPicView(p: ChatPic, crop: Boolean, modifier: Modifier) {
    val frames = p.frames
    val still = p.still
    val scale = if (crop) ContentScale.Crop else ContentScale.Fit
    when {
        !frames.isNullOrEmpty() -> {
            // Frames without their own delays play at 100 ms each.
            val delays = p.delaysMs ?: IntArray(frames.size) { 100 }
            FramesImage(frames, delays, scale, modifier)
        }
        still != null ->
            Image(still, contentDescription = null, modifier = modifier, contentScale = scale)
    }
}

/**
 * Plays the decoded frames in a loop. A frame advances only while stickers are live, the
 * lifecycle is at least RESUMED and system animations are not removed; otherwise the current
 * frame stays.
 */
@Composable
private fun FramesImage(
    frames: List<ImageBitmap>,
    delaysMs: IntArray,
    scale: ContentScale,
    modifier: Modifier,
) {
    // Starts again at frame 0 whenever a different frame list arrives.
    val frameIdx = remember(frames) { mutableIntStateOf(0) }
    val enabled = LocalStickersLive.current
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // Collected as state so a lifecycle change recomposes and recomputes `move`; leaving RESUMED
    // cancels the loop.
    val life by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val move = enabled && life.isAtLeast(Lifecycle.State.RESUMED) && !animationsRemoved()
    // Restarts whenever `move` changes, so playback stops and resumes with the conditions above.
    LaunchedEffect(frames, move) {
        if (!move) return@LaunchedEffect
        // Runs until the effect is cancelled; frameIdx outlives the loop, so playback resumes at
        // the frame where it paused.
        while (true) {
            // Each delay is clamped to 20 ms..10 s; a missing one counts as 100 ms.
            val d = delaysMs.getOrElse(frameIdx.intValue) { 100 }.toLong().coerceIn(20L, 10_000L)
            kotlinx.coroutines.delay(d)
            // Wraps after the last frame: with 3 frames, index 2 goes to 0. The caller passes only
            // a non-empty list, so the modulo never divides by zero.
            frameIdx.intValue = (frameIdx.intValue + 1) % frames.size
        }
    }
    // The index is clamped into the list; with a non-empty list lastIndex is at least 0, so the
    // range is always valid.
    Image(
        bitmap = frames[frameIdx.intValue.coerceIn(0, frames.lastIndex)],
        contentDescription = null,
        modifier = modifier.clipToBounds().semantics { contentDescription = "GIF" },
        contentScale = scale,
    )
}

/** A card for a foreign image: a warning line and the image's URL. */
@Composable
fun ForeignImageCard(url: String) {
    Column(
        Modifier
            .background(Sha.ink, Sha.shape)
            .border(1.dp, Sha.warn.copy(alpha = 0.5f), Sha.shape)
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ShaLine(stringResource(R.string.chatx_foreign_image), Sha.mono(9f), Sha.warn)
        Text(
            url,
            color = Sha.faint,
            style = Sha.mono(7f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
