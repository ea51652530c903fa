/*
 * A thread-safe map from reset wrap id to pending target, filled by hold and emptied per id by
 * release or entirely by forget.
 */
package com.dalvitor.pyblock.data.nostr

import java.util.concurrent.ConcurrentHashMap

/**
 * Holds targets keyed by reset wrap id until they are released.
 */
class DmFsResetGate<T : Any> {
    private val held = ConcurrentHashMap<String, T>()

    fun hold(resetWrapId: String, target: T) {
        // Holding again under the same id replaces the earlier target.
        held[resetWrapId] = target
    }

    /** Takes the held target out; `null` if there was none. */
    fun release(id: String): T? = held.remove(id)

    /** Discards everything held. */
    fun forget() = held.clear()

    val size: Int get() = held.size

    companion object {
        const val DELAY_S = 5L

        const val FALLBACK_S = 90L
    }
}
