package com.dalvitor.pyblock.data.mesh

/**
 * Bounded ([id] -> frame) store.
 *
 * Kept with FIFO-by-insertion eviction ([LinkedHashMap]) of [cap] entries:
 * re-storing an existing key updates the value without resetting its position.
 * Not thread-safe; the caller must serialize all access.
 */
internal class MeshFrameCache(private val cap: Int = 256) {
    private val m = LinkedHashMap<String, ByteArray>()

    val size: Int
        get() = m.size

    /** Insert/overwrite [frame] under [id], evicting oldest-first to keep <= cap. */
    fun put(id: String, frame: ByteArray) {
        // Overwriting an existing key evicts nothing and keeps the key's original insertion
        // position.
        if (!m.containsKey(id)) {
            // The first key in a LinkedHashMap is the earliest inserted, so the oldest entries go
            // until there is room for one more.
            while (m.size >= cap) m.remove(m.keys.first())
        }
        m[id] = frame
    }

    /** Remove and return the cached frame for [id], or null. */
    fun remove(id: String): ByteArray? = m.remove(id)

    /** True if a frame is stored under [id]. */
    operator fun contains(id: String): Boolean = m.containsKey(id)

    fun clear() = m.clear()
}
