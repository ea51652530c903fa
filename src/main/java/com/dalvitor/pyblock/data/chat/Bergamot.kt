package com.dalvitor.pyblock.data.chat

import android.content.Context
import android.os.Build

/** Bergamot - offline on-device message translation through the native
 * `pyblock_translate` library, with models provided by [TranslationModels].
 *
 * An unsupported runtime (pre-Android 9, or a primary ABI other than arm64-v8a/x86_64),
 * a failed library load or a failed native call makes [translate] return null.
 */
object Bergamot {
    // Probed once on first use; the result is cached.
    @Volatile private var loaded: Boolean? = null

    fun available(): Boolean {
        // Only a stored result skips the probe, so the library load runs once a result exists.
        loaded?.let { return it }
        val ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            Build.SUPPORTED_ABIS.firstOrNull() in setOf("arm64-v8a", "x86_64") &&
            runCatching { System.loadLibrary("pyblock_translate") }.isSuccess
        loaded = ok
        return ok
    }

    @JvmStatic private external fun nativeLoad(config: String): Long
    @JvmStatic private external fun nativeTranslate(first: Long, second: Long, text: ByteArray): String?
    @JvmStatic private external fun nativeFree(handle: Long)

    // Loaded service handles in an access-ordered LRU map; at most KEEP stay loaded
    // and the least recently used one is freed first.
    private const val KEEP = 2
    /**
     * Access order makes each get move its key to the end, so entries.first() is least recently
     * used.
     */
    private val models = LinkedHashMap<String, Long>(4, 0.75f, true)

    @Synchronized private fun handle(ctx: Context, key: String): Long {
        models[key]?.let { return it }
        val config = TranslationModels.config(ctx, key) ?: return 0
        val loadedHandle = nativeLoad(config)
        // A failed load is not stored, so a later call retries it.
        if (loadedHandle == 0L) return 0
        models[key] = loadedHandle
        // The new handle sits last, so eviction never frees the handle being returned.
        while (models.size > KEEP) {
            val eldest = models.entries.first()
            nativeFree(eldest.value)
            models.remove(eldest.key)
        }
        return loadedHandle
    }

    /** Free every loaded model. */
    @Synchronized fun unloadAll() {
        // Native frees are only called when the library loaded.
        if (loaded == true) models.values.forEach(::nativeFree)
        models.clear()
    }

    /** Translate [text] through a 1- or 2-hop [route] of model keys.
     *  Null = any stage unavailable or an empty result. */
    @Synchronized fun translate(ctx: Context, route: List<String>, text: String): String? {
        // A longer route would evict the first hop's handle while loading later ones.
        if (!available() || route.isEmpty() || route.size > KEEP) return null
        val first = handle(ctx, route[0]).takeIf { it != 0L } ?: return null
        // The first hop was just accessed, so loading the second evicts some other model. 0L marks
        // no second hop.
        val second = if (route.size == KEEP) handle(ctx, route[1]).takeIf { it != 0L } ?: return null else 0L
        // Text goes in as UTF-8 bytes. A blank result becomes null.
        return nativeTranslate(first, second, text.toByteArray())?.trim()?.takeIf { it.isNotEmpty() }
    }
}
