package com.dalvitor.pyblock.media

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Movie
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import com.dalvitor.pyblock.data.chat.DecodeContract
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer

/**
 * The image decoder that runs in its own isolated process (declared `isolatedProcess` in the
 * manifest), so a hostile picture can't reach the app's memory, files or network. [IsolatedDecoder]
 * binds it and makes one call per picture: interface token, the read end of the input pipe, the
 * write end of the output pipe, the mode ([DecodeContract.MODE_STILL] / [DecodeContract.MODE_GIF])
 * and the longest edge. The answer is a [DecodeContract] buffer written to the output pipe.
 */
class IsolatedDecodeService : Service() {

    private val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != DecodeContract.TX_DECODE) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DecodeContract.DESCRIPTOR)
            val input = data.readFileDescriptor()
            val output = data.readFileDescriptor()
            val mode = data.readInt()
            val maxEdge = data.readInt()
            if (input == null || output == null) {
                input?.close(); output?.close()
                throw IllegalArgumentException("missing pipe")
            }
            // The caller writes the input only after this call returns, so the decode runs apart.
            Thread({ serve(input, output, mode, maxEdge) }, "isolated-decode").start()
            reply?.writeNoException()
            return true
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    companion object {
        /** All of [input], or null when it holds more than [max] bytes. */
        fun readBounded(input: InputStream, max: Int): ByteArray? {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) return out.toByteArray()
                if (out.size() + n > max) return null
                out.write(buf, 0, n)
            }
        }

        private fun serve(input: ParcelFileDescriptor, output: ParcelFileDescriptor, mode: Int, maxEdge: Int) {
            val answer = runCatching {
                val bytes = ParcelFileDescriptor.AutoCloseInputStream(input).use {
                    readBounded(it, DecodeContract.MAX_IN_BYTES)
                }
                if (bytes == null) DecodeContract.status(DecodeContract.TOO_LARGE) else decode(bytes, mode, maxEdge)
            }.getOrElse { DecodeContract.status(DecodeContract.UNREADABLE) }
            runCatching { ParcelFileDescriptor.AutoCloseOutputStream(output).use { it.write(answer) } }
        }

        /** Decodes [bytes] into a [DecodeContract] buffer: a still, or a GIF's frames thinned to the ceiling. */
        internal fun decode(bytes: ByteArray, mode: Int, maxEdge: Int): ByteArray {
            val frames = (if (mode == DecodeContract.MODE_GIF) gif(bytes, maxEdge) else null) ?: still(bytes, maxEdge)
            return frames?.let { DecodeContract.encode(it) } ?: DecodeContract.status(DecodeContract.UNREADABLE)
        }

        private fun still(bytes: ByteArray, maxEdge: Int): DecodeContract.Frames? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            val (w, h) = DecodeContract.targetSize(bounds.outWidth, bounds.outHeight, 1, maxEdge)
            // Subsample while decoding so a huge picture never lands in memory at full size.
            var sample = 1
            while (bounds.outWidth / (sample * 2) >= w && bounds.outHeight / (sample * 2) >= h) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
            val px = rgba(Bitmap.createScaledBitmap(bmp, w, h, true))
            return DecodeContract.Frames(w, h, intArrayOf(0), listOf(px))
        }

        @Suppress("DEPRECATION")
        private fun gif(bytes: ByteArray, maxEdge: Int): DecodeContract.Frames? {
            val delays = DecodeContract.gifDelays(bytes)?.takeIf { it.isNotEmpty() } ?: return null
            val movie = Movie.decodeByteArray(bytes, 0, bytes.size) ?: return null
            if (movie.width() <= 0 || movie.height() <= 0) return null
            val (heads, kept) = DecodeContract.thin(delays)
            val (w, h) = DecodeContract.targetSize(movie.width(), movie.height(), heads.size, maxEdge)
            val frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(frame).apply { scale(w.toFloat() / movie.width(), h.toFloat() / movie.height()) }
            // Each kept frame is drawn at the time its source frame starts.
            val starts = IntArray(delays.size).also { for (i in 1 until delays.size) it[i] = it[i - 1] + delays[i - 1] }
            val pixels = heads.map { head ->
                frame.eraseColor(0)
                movie.setTime(starts[head])
                movie.draw(canvas, 0f, 0f)
                rgba(frame)
            }
            return DecodeContract.Frames(w, h, kept, pixels)
        }

        /** ARGB_8888 bitmaps hold their pixels as R, G, B, A bytes. */
        private fun rgba(b: Bitmap): ByteArray {
            val argb = if (b.config == Bitmap.Config.ARGB_8888) b else b.copy(Bitmap.Config.ARGB_8888, false)
            return ByteBuffer.allocate(argb.width * argb.height * 4).also { argb.copyPixelsToBuffer(it) }.array()
        }
    }
}
