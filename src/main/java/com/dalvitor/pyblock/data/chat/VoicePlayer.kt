/*
 * play writes the bytes to a temp file, starts MediaPlayer on it, and records the key and
 * callback. stop runs before each play, on completion and after any failure, and releases
 * everything before firing the stored callback.
 */
package com.dalvitor.pyblock.data.chat

import android.content.Context
import android.media.MediaPlayer
import java.io.File

/**
 * One voice note at a time, plain MediaPlayer. The temp file lives in
 * noBackupFilesDir only for MediaPlayer's file-path API and is deleted
 * on stop.
 */
object VoicePlayer {
    private var player: MediaPlayer? = null
    private var file: File? = null
    var playingKey: String? = null
        private set
    private var done: (() -> Unit)? = null

    fun play(ctx: Context, key: String, bytes: ByteArray, onDone: () -> Unit): Boolean = try {
        // Stopping first fires the previous note's onDone before the new note starts.
        stop()
        // Bytes that MediaSniff does not recognise as AAC/M4A are refused without being written to
        // disk.
        if (!MediaSniff.isAacM4a(bytes)) {
            false
        } else {
            val f = File(ctx.noBackupFilesDir, "play-${System.nanoTime()}.m4a")
            file = f
            f.writeBytes(bytes)
            val mp = MediaPlayer()
            player = mp
            mp.setDataSource(f.absolutePath)
            mp.setOnCompletionListener { stop() }
            mp.prepare()
            mp.start()
            playingKey = key
            done = onDone
            true
        }
    } catch (_: Throwable) {
        stop()
        false
    }

    fun progress(): Float = try {
        player?.let { p -> if (p.duration > 0) p.currentPosition.toFloat() / p.duration else 0f } ?: 0f
    } catch (_: Throwable) { 0f }

    fun stop() {
        // done is cleared before it is invoked, so a callback that calls stop again does not fire
        // twice.
        val d = done
        done = null
        try { player?.stop() } catch (_: Throwable) {}
        try { player?.release() } catch (_: Throwable) {}
        player = null
        playingKey = null
        file?.delete()
        file = null
        d?.invoke()
    }
}
