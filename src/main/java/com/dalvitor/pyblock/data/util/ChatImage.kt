package com.dalvitor.pyblock.data.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import com.dalvitor.pyblock.data.chat.ChatGif
import com.dalvitor.pyblock.data.chat.ChatImageGuard
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reading a photo the user picked for chat: a GIF goes out as its own bytes, a still is
 * re-encoded as a JPEG no larger than [ChatGif.STILL_MAX] on its longest edge (which also drops
 * its metadata, location included). Blocking: call off the main thread.
 */
object ChatImage {

    /** What [readIfGif] found. */
    sealed class GifPick {
        class Gif(val bytes: ByteArray) : GifPick()
        object TooBig : GifPick()
        object NotGif : GifPick()
    }

    private const val JPEG_QUALITY = 85

    /** The file's bytes when it is a GIF of at most [maxBytes]; unreadable files count as NotGif. */
    fun readIfGif(ctx: Context, uri: Uri, maxBytes: Int): GifPick = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            val head = readUpTo(input, 6)
            if (!ChatGif.isGif(head)) return@use GifPick.NotGif
            // One byte past the cap is enough to know it is too big.
            val all = head + readUpTo(input, maxBytes + 1 - head.size)
            if (all.size > maxBytes) GifPick.TooBig else GifPick.Gif(all)
        }
    }.getOrNull() ?: GifPick.NotGif

    /** The picked still as JPEG bytes, turned upright; null when it can't be read or is too large. */
    fun downscaleJpeg(ctx: Context, uri: Uri): ByteArray? = runCatching {
        val cr = ctx.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns null and fills outWidth/outHeight (-1 when unreadable).
        (cr.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        // Refused before any pixels are decoded.
        if (!ChatImageGuard.dimensionsOK(bounds.outWidth, bounds.outHeight)) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= ChatGif.STILL_MAX) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        val rotation = cr.openInputStream(uri)?.use { orientation(it) } ?: 0
        val longest = maxOf(decoded.width, decoded.height)
        val scale = if (longest > ChatGif.STILL_MAX) ChatGif.STILL_MAX.toFloat() / longest else 1f
        val m = Matrix().apply { postScale(scale, scale); postRotate(rotation.toFloat()) }
        val out = if (scale == 1f && rotation == 0) decoded
            else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
        ByteArrayOutputStream().use { bos ->
            if (!out.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos)) return null
            bos.toByteArray()
        }
    }.getOrNull()

    /** Degrees to turn by per the EXIF orientation tag; 0 when absent. */
    private fun orientation(input: InputStream): Int =
        when (ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }

    private fun readUpTo(input: InputStream, n: Int): ByteArray {
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(64 * 1024)
        var left = n
        while (left > 0) {
            val r = input.read(chunk, 0, minOf(chunk.size, left))
            if (r < 0) break
            buf.write(chunk, 0, r)
            left -= r
        }
        return buf.toByteArray()
    }
}
