/*
 * Wraps the native inference library behind ModelRuntime as one process-wide object. supported()
 * checks the device ABI, and for one ABI also the CPU features, then loads the library and caches
 * the outcome. load() turns a model path into a native handle, which generate, warm and cancel
 * pass to native code; unload() frees it. A zero handle means nothing is loaded, so generate
 * returns null and warm returns false until load succeeds.
 */
package com.dalvitor.pyblock.data.assistant

import android.os.Build
import java.io.File

/**
 * The real native core, behind [ModelRuntime].
 */
object NativeModelRuntime : ModelRuntime {
    /**
     * Filled in place by nativeGenerate on each call; it is shared between calls, which is why
     * lastStats hands out a copy.
     */
    private val stats = LongArray(6)
    /**
     * Zero means unloaded. It is volatile so generate, warm and cancel on other threads see the
     * value written by load or unload.
     */
    @Volatile private var handle = 0L
    /**
     * Null means the support check has not finished yet; after that it holds the cached true or
     * false.
     */
    @Volatile private var lib: Boolean? = null
    /**
     * Guards the unload swap against cancel, so cancel either sees the live handle before the swap
     * or sees zero after it.
     */
    private val handleLock = Any()

    /**
     * Any throwable from the check or from System.loadLibrary, such as a missing library, becomes
     * false.
     */
    override fun supported(): Boolean {
        // The result of the ABI/CPU check and library load is cached.
        lib?.let { return it }
        val ok = runCatching {
            val abi = Build.SUPPORTED_ABIS?.firstOrNull()
            // For the ABI in the first comparison, the answer comes from cpuHasFeatures(); any
            // other ABI passes only if it matches the second comparison.
            val canLoad = if (abi == "") cpuHasFeatures() else abi == ""
            if (canLoad) {
                System.loadLibrary("pyblock_assistant")
                true
            } else {
                false
            }
        }.getOrDefault(false)
        // A false result is cached as well, so a failed library load is not retried on later
        // calls.
        lib = ok
        return ok
    }

    /**
     * If /proc/cpuinfo cannot be read, the device counts as lacking the features.
     */
    private fun cpuHasFeatures(): Boolean =
        runCatching { hasArmFeatures(File("/proc/cpuinfo").readLines()) }.getOrDefault(false)

    /** Pure, JVM-testable: every "Features" line must expose both required features. */
    internal fun hasArmFeatures(cpuinfo: List<String>): Boolean {
        // With two "Features" lines where one lacks a required feature, the result is false; with
        // no such lines at all it is also false.
        val features = cpuinfo.filter { it.startsWith("Features") }
        if (features.isEmpty()) return false
        return features.all { line ->
            val set = line.substringAfter(':').trim().split(' ')
            "" in set && "" in set
        }
    }

    /**
     * Calling load again while loaded returns true without reloading, even if the path or sizes
     * differ.
     */
    @Synchronized
    override fun load(path: String, threads: Int, contextTokens: Int): Boolean {
        if (handle != 0L) return true
        if (!supported()) return false
        // nativeLoad returns 0 on failure, and that 0 leaves the runtime unloaded.
        handle = nativeLoad(path, threads, contextTokens)
        return handle != 0L
    }

    override val loaded: Boolean
        get() = handle != 0L

    @Synchronized
    override fun unload() {
        // Reads and zeroes the handle under handleLock, then frees it outside the lock. After the
        // swap, cancel sees zero and never targets the handle being freed.
        val old = synchronized(handleLock) {
            handle.also { handle = 0L }
        }
        if (old != 0L) nativeFree(old)
    }

    /**
     * The caller gets a snapshot, and later generate calls do not change it.
     */
    override val lastStats: LongArray
        get() = stats.copyOf()

    /**
     * Reads the handle once into h. Strings cross to native code as UTF-8 bytes and the reply is
     * decoded as UTF-8. The result is null when nothing is loaded or when the native side returns
     * null.
     */
    override fun generate(
        system: String,
        user: String,
        assistantPrefix: String,
        grammar: String,
        maxTokens: Int,
        timeoutMs: Int,
    ): String? = handle.takeIf { it != 0L }?.let { h ->
        nativeGenerate(
            h,
            system.toByteArray(Charsets.UTF_8),
            user.toByteArray(Charsets.UTF_8),
            assistantPrefix.toByteArray(Charsets.UTF_8),
            grammar.toByteArray(Charsets.UTF_8),
            maxTokens,
            timeoutMs,
            stats,
        )?.toString(Charsets.UTF_8)
    }

    /**
     * Unlike the interface default of true, this returns false when no model is loaded.
     */
    override fun warm(system: String, timeoutMs: Int): Boolean =
        handle.takeIf { it != 0L }?.let { h ->
            nativeWarm(h, system.toByteArray(Charsets.UTF_8), timeoutMs)
        } ?: false

    override fun cancel() {
        synchronized(handleLock) {
            val h = handle
            if (h != 0L) nativeCancel(h)
        }
    }

    @JvmStatic private external fun nativeLoad(path: String, threads: Int, contextTokens: Int): Long
    @JvmStatic private external fun nativeFree(handle: Long)
    @JvmStatic private external fun nativeGenerate(
        handle: Long, system: ByteArray, user: ByteArray,
        assistantPrefix: ByteArray, grammar: ByteArray,
        maxTokens: Int, timeoutMs: Int, stats: LongArray,
    ): ByteArray?
    @JvmStatic private external fun nativeWarm(handle: Long, system: ByteArray, timeoutMs: Int): Boolean
    @JvmStatic private external fun nativeCancel(handle: Long)
}
