package com.dalvitor.pyblock.data.mesh

/**
 * The timer/clock seam of the engine: timing routes through here, so the
 * engine owns no threads or timers of its own.
 */
interface MeshScheduler {
    /** Wall-clock millis. */
    fun now(): Long

    /** Run [block] after [delayMs]. */
    fun post(delayMs: Long, block: () -> Unit): () -> Unit
}
