package com.dalvitor.pyblock.ui.screens.chat

// LRU of decoded pictures by string key, sized by each picture's byte count.
// Budget is 1/16 of the max heap, clamped to 8..32 MiB.
internal object ChatPicDecoded {
    /**
     * For example, a 256 MiB max heap gives 16 MiB, 1 GiB caps at 32 MiB, and 64 MiB is raised to
     * 8 MiB.
     */
    private val budget = (Runtime.getRuntime().maxMemory() / 16)
        .coerceAtMost(32L * 1024 * 1024).toInt().coerceAtLeast(8 * 1024 * 1024)

    private val lru = object : android.util.LruCache<String, ChatPic>(budget) {
        // A zero-sized picture still weighs 1, so it stays subject to eviction.
        override fun sizeOf(k: String, v: ChatPic) = v.byteCount.coerceAtLeast(1)
    }

    fun get(k: String): ChatPic? = lru[k]
    fun put(k: String, v: ChatPic) {
        lru.put(k, v)
    }
}
