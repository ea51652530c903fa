package com.dalvitor.pyblock.data.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Foreground AAC-in-MP4 voice recorder.
 *
 * Single-shot, bounded by duration ([VoiceNote.myMaxSeconds]) and size (3 MB), and buffered on
 * disk ([noBackupFilesDir], excluded from cloud backup) that's deleted the instant the bytes are
 * in memory — recorder output never lingers on external storage or backups.
 */
class VoiceRecorder(private val ctx: Context) {

    /** @param seconds real duration, 1..[VoiceNote.myMaxSeconds]. @param bars recorded envelope. */
    class Take(val bytes: ByteArray, val seconds: Int, val bars: ByteArray)

    private var rec: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    private val levels = ArrayList<Int>()

    val recording: Boolean get() = rec != null

    fun elapsedMs(): Long = if (rec == null) 0L else System.currentTimeMillis() - startedAt

    fun start(): Boolean = try {
        // Releases any earlier recorder and deletes its file first, so a second start() never
        // leaves an older take running or on disk.
        cancel()
        val f = File(ctx.noBackupFilesDir, "voice-${System.nanoTime()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            with(r) {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(24_000)
                setAudioEncodingBitRate(VoiceNote.myBitrate())
                setMaxDuration(VoiceNote.myMaxSeconds() * 1000)
                setOutputFile(f.absolutePath)
                prepare()
                start()
            }
        } catch (t: Throwable) {
            try {
                r.release()
            } catch (_: Throwable) {}
            f.delete()
            throw t
        }
        // These are set only after start() succeeds, so recording stays false until audio is
        // actually being captured.
        rec = r
        file = f
        startedAt = System.currentTimeMillis()
        levels.clear()
        true
    } catch (_: Throwable) {
        cancel()
        false
    }

    /** Raw MediaRecorder amplitude (0..32767), also kept for the take's envelope while recording. */
    fun sample(): Int = try {
        rec?.maxAmplitude ?: 0
    } catch (_: Throwable) {
        0
    }.also { if (rec != null) levels.add(it) }

    /** Stops and returns the take, or null if it was too short, empty, too large or unreadable. */
    fun stop(): Take? {
        val r = rec ?: return null
        // Read before rec is cleared, because elapsedMs() returns 0 once rec is null.
        val ms = elapsedMs()
        rec = null
        try {
            r.stop()
        } catch (_: Throwable) {
            // stop() throws when no valid audio was recorded; the checks below discard such a take.
        }
        try {
            r.release()
        } catch (_: Throwable) {}
        val f = file
        file = null
        val bytes = try {
            f?.readBytes()
        } catch (_: Throwable) {
            null
        }
        f?.delete()   // the audio must not stay on disk
        // Takes under 700 ms are dropped; 3_145_728 bytes is 3 × 1024 × 1024, the 3 MB cap.
        if (ms < 700 || bytes == null || bytes.isEmpty() || bytes.size > 3_145_728) return null
        // Rounds to the nearest second: 1499 ms gives 1, 1500 ms gives 2, and 700 ms is raised to
        // the minimum of 1.
        val secs = ((ms + 500) / 1000).toInt().coerceIn(1, VoiceNote.myMaxSeconds())
        return Take(bytes, secs, VoiceNote.bars(levels))
    }

    /** Aborts, discards the audio and deletes the file. */
    fun cancel() {
        rec?.let {
            try {
                it.stop()
            } catch (_: Throwable) {}
            try {
                it.release()
            } catch (_: Throwable) {}
        }
        rec = null
        file?.delete()
        file = null
        levels.clear()
    }
}
