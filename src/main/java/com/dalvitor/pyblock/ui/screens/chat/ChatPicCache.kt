package com.dalvitor.pyblock.ui.screens.chat

// LRU of image bytes by string key, sized by byte count (24 MiB budget).
internal object ChatPicCache {
    private val lru = object : android.util.LruCache<String, ByteArray>(24 shl 20) {
        // Weighted in bytes; an empty array counts as 1, so it still occupies a slot.
        override fun sizeOf(k: String, v: ByteArray) = v.size.coerceAtLeast(1)
    }

    fun get(k: String): ByteArray? = lru[k]
    fun put(k: String, v: ByteArray) {
        lru.put(k, v)
    }
}
