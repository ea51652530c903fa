package com.dalvitor.pyblock.data.nostr

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import com.dalvitor.pyblock.push.DmNotifications
import java.io.File

/**
 * Destroys what must not linger: archived messages past their ephemeral
 * deadline together with their saved plaintext and notifications, and
 * stale recording/playback voice files. Also runs from a periodic
 * background job.
 */
object EphemeralSweep {
    private const val TAG = "PyBLOCKchat"
    /**
     * The same id is used by getPendingJob below, so it must not be shared with any other job in
     * this app.
     */
    const val JOB_ID = 5906189
    /**
     * 15 × 60,000 = 900,000 ms, which is 15 minutes.
     */
    const val VOICE_STALE_MS = 15 * 60_000L

    /**
     * [forget] carries extra names whose saved plaintext is swept along
     * with the expired ones.
     */
    fun run(
        ctx: Context,
        now: Long = System.currentTimeMillis() / 1000,
        forget: Collection<String> = emptyList(),
    ) {
        // The periodic job has no UI, so everything uses the application context.
        val app = ctx.applicationContext
        // Nothing to sweep once the shred has finished.
        if (ChatShred.isDone()) return
        // Each step has its own runCatching, so one failing step never skips the later ones. Keys
        // feed the plaintext sweep and values feed the peer notifications.
        val purged = runCatching { DMArchive.purgeExpired(app, now) }.getOrDefault(emptyMap())
        // `now` is in epoch seconds here, unlike the millisecond clock the voice sweep uses.
        val cached = runCatching { DmFs.sweepPlaintext(app, purged.keys + forget, now) }.getOrDefault(0)
        // toSet cancels each peer's notifications once, even when several of their messages
        // expired.
        for (peer in purged.values.toSet()) {
            runCatching { DmNotifications.cancelPeer(app, peer) }
        }
        val voice = runCatching {
            // File timestamps are in milliseconds, so this takes a fresh millisecond clock instead
            // of `now`.
            sweepVoiceFiles(app.noBackupFilesDir, System.currentTimeMillis())
        }.getOrDefault(0)
        if (purged.isNotEmpty() || cached > 0 || voice > 0) {
            Log.i(TAG, "sweep: ${purged.size} expired, $cached cached, $voice voice files")
        }
    }

    // Recording (voice-*) and playback (play-*) caches are deleted only
    // once older than VOICE_STALE_MS.
    fun sweepVoiceFiles(dir: File, nowMs: Long): Int {
        // listFiles returns null for an unreadable or missing directory, which gives 0 below. The
        // age must strictly exceed 15 minutes.
        val swept = dir.listFiles { f ->
            f.isFile && voiceFile(f.name) && nowMs - f.lastModified() > VOICE_STALE_MS
        }
        var deleted = 0
        // Files that fail to delete are not counted.
        swept?.forEach { if (it.delete()) deleted++ }
        return deleted
    }

    /**
     * Both a prefix and ".m4a" are required, so "voice-1.m4a" matches but "voice-1.tmp" does not.
     */
    fun voiceFile(name: String): Boolean =
        (name.startsWith("voice-") || name.startsWith("play-")) && name.endsWith(".m4a")

    fun schedule(ctx: Context) {
        // Scheduling is silently skipped when the service is unavailable.
        val js = ctx.getSystemService(JobScheduler::class.java) ?: return
        // Already scheduled — nothing to do.
        js.getPendingJob(JOB_ID)?.let { return }
        // 15 minutes is the platform's minimum periodic interval. setPersisted keeps the job
        // across reboots.
        val job = JobInfo.Builder(JOB_ID, ComponentName(ctx, Job::class.java))
            // No network constraint: the job only deletes local files.
            .setPeriodic(15 * 60_000L)
            .setPersisted(true)
            .build()
        // schedule can throw, for example on a persisted job without boot permission. That is
        // logged rather than crashing the caller.
        runCatching { js.schedule(job) }.onFailure {
            Log.w(TAG, "sweep schedule: ${it.message}")
        }
    }

    class Job : JobService() {
        override fun onStartJob(params: JobParameters): Boolean {
            // onStartJob runs on the main thread, so file and archive work moves to a worker
            // thread.
            Thread {
                // runCatching ensures jobFinished is always reached.
                runCatching { run(applicationContext) }
                jobFinished(params, false)
            }.start()
            // True means the work continues after return until jobFinished is called.
            return true
        }
        /**
         * Returning true asks the system to reschedule the interrupted run.
         */
        override fun onStopJob(params: JobParameters): Boolean = true
    }
}
