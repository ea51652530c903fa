package com.dalvitor.pyblock.data.assistant

/**
 * Narrow seam over the native inference core, so callers are phrased against
 * this rather than the JNI class.
 */
interface ModelRuntime {
    fun supported(): Boolean
    fun load(path: String, threads: Int, contextTokens: Int): Boolean
    val loaded: Boolean
    fun unload()

    /**
     * Optional warm-up for the current system prompt. Backends
     * without a reusable prefix cache can safely do nothing.
     */
    fun warm(system: String, timeoutMs: Int): Boolean = true

    fun generate(
        system: String,
        user: String,
        assistantPrefix: String,
        grammar: String,
        maxTokens: Int,
        timeoutMs: Int,
    ): String?
    fun cancel()

    /** Counters reported by the last [generate] call. */
    val lastStats: LongArray
}
