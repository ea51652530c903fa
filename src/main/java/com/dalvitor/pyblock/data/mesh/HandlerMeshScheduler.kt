package com.dalvitor.pyblock.data.mesh

import android.os.Handler
import android.os.SystemClock

/** [MeshScheduler] backed by a [Handler]. */
internal class HandlerMeshScheduler(
    private val handler: Handler,
) : MeshScheduler {
    /**
     * Wall-clock time, which can jump; the scheduling below uses uptime instead.
     */
    override fun now(): Long = System.currentTimeMillis()

    override fun post(delayMs: Long, block: () -> Unit): () -> Unit {
        val runnable = Runnable { block() }
        // Uptime stops during deep sleep, which delays the run.
        handler.postAtTime(runnable, SystemClock.uptimeMillis() + delayMs)
        // The returned lambda cancels this posting only.
        return { handler.removeCallbacks(runnable) }
    }
}
