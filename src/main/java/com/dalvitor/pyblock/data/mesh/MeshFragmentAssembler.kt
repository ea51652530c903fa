package com.dalvitor.pyblock.data.mesh

import java.io.ByteArrayOutputStream

/**
 * Reassembles a logical packet from its [MeshFragmentHeader] parts, with hard
 * bounds so one bad link cannot exhaust memory. Fragments are tracked per
 * originating link as well as globally, and eviction prefers the largest
 * consumer rather than the global oldest.
 *
 * Threading: NOT thread-safe; callers must serialize all access.
 */
class MeshFragmentAssembler(
    private val maxInFlight: Int = 128,
    private val perLink: Int = 64,
    /** Per-frame-type cap used to bound an in-flight reassembly's buffered
     *  bytes. Defaulted to [MeshLimits.maxFrameBytes]. The bound is enforced on
     *  buffered FRAGMENT payload bytes only — header/chunk framing overhead is
     *  not counted. */
    private val cap: (Int) -> Int = { MeshLimits.maxFrameBytes(it) },
) {
    // Increases once per new entry, so the lowest seq is always the oldest entry still held and
    // eviction can pick it.
    private var seq: Long = 0

    private class Entry(
        val link: String,
        val total: Int,
        val originalType: Int,
        val startedAt: Long,
        val seq: Long,
    ) {
        /**
         * Parts are keyed by fragment index. bytes is the sum of the stored chunk sizes and is
         * checked against the limit in append.
         */
        val parts = HashMap<Int, ByteArray>()
        var bytes = 0
    }

    // Keys take the form "link/headerKey", so the same fragment key arriving over two links builds
    // two separate entries.
    private val entries = LinkedHashMap<String, Entry>()

    sealed class Result {
        class Complete(val data: ByteArray) : Result()
        object Stored : Result()
        /** Rejected: would exceed the per-logical-package size cap. */
        object Oversized : Result()
        /** Fragment index already stored for this logical package. */
        object Duplicate : Result()
        /** Same key with a different total or a different original type. */
        object Mismatch : Result()
    }

    val size: Int
        get() = entries.size

    /** Number of in-flight logical packages attributed to [link]. */
    fun waiting(link: String): Int = entries.values.count { it.link == link }

    /** Diagnostics only. */
    val keys: List<String>
        get() = entries.keys.map { it.replace(':', '/') }.sorted()

    private fun makeRoom(link: String) {
        // Per-link cap first: never let one link monopolise the budget.
        val local = entries.filterValues { it.link == link }
        // The per-link check wins even when the global budget has room: a link at perLink loses
        // its own oldest entry.
        val victim = if (local.size >= perLink) {
            local.minByOrNull { it.value.seq }?.key
        } else if (entries.size >= maxInFlight) {
            // Global cap: evict from the links currently holding the most, so a
            // single sender cannot starve an unrelated valid fragment.
            val counts = entries.values.groupingBy { it.link }.eachCount()
            val most = counts.values.max()
            // For example, counts {A:3, B:3, C:1} make A and B the heavy links, and the oldest
            // entry across both of them is evicted.
            val heavy = entries.filter { counts[it.value.link] == most }
            heavy.minByOrNull { it.value.seq }?.key
        } else {
            null
        }
        // At most one entry is removed per call. makeRoom runs only when a new entry is created.
        victim?.let { entries.remove(it) }
    }

    fun append(
        h: MeshFragmentHeader,
        nowMs: Long,
        link: String = "-",
        /** Optional cap that replaces [cap] for this logical package when non-null. */
        capOverride: Int? = null,
    ): Result {
        // Only the size limit is checked before evicting, so an oversized first
        // fragment never evicts a valid in-flight entry.
        val k = "$link/${h.key}"
        val limit = capOverride ?: cap(h.originalType)
        // Fragments for an existing entry skip makeRoom, so continuing a reassembly never evicts
        // anything.
        val entry = entries[k] ?: run {
            if (h.data.size > limit) return Result.Oversized  // single fragment > cap -> reject the whole frame
            makeRoom(link)
            seq += 1
            Entry(link, h.total, h.originalType, nowMs, seq).also { entries[k] = it }
        }
        // Mismatch, Duplicate and Oversized all return without touching the parts already stored
        // for the entry.
        if (entry.total != h.total || entry.originalType != h.originalType) return Result.Mismatch
        if (entry.parts.containsKey(h.index)) return Result.Duplicate
        if (entry.bytes + h.data.size > limit) return Result.Oversized  // cumulative > cap
        entry.parts[h.index] = h.data
        entry.bytes += h.data.size
        if (entry.parts.size < entry.total) return Result.Stored
        // The entry is removed before concatenation, so the Stored fallback below also leaves
        // nothing behind.
        entries.remove(k)
        // The initial capacity equals the exact total of the stored chunk bytes.
        val out = ByteArrayOutputStream(entry.bytes)
        for (i in 0 until entry.total) out.write(entry.parts[i] ?: return Result.Stored)  // guard against a missing index
        return Result.Complete(out.toByteArray())
    }

    /** Drop fragments older than [cutoffMs] (startedAt < cutoffMs). */
    fun removeExpired(cutoffMs: Long) {
        // Age counts from the first fragment (startedAt). Later fragments never extend it, and the
        // link is ignored.
        entries.entries.removeAll { it.value.startedAt < cutoffMs }
    }

    fun clear() = entries.clear()
}
