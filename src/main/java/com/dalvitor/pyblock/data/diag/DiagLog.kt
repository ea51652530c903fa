package com.dalvitor.pyblock.data.diag

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A capped ring of diagnostic lines with per-key dedupe.
 *
 * An event logged under a key is counted. The first [KEEP_FIRST] and then every [KEEP_EVERY]-th
 * occurrence are logged, tagged `(#n)` once repeated; the rest are only counted, and [report]
 * lists those counts in the export.
 *
 * [clock] supplies the timestamps.
 */
class DiagLog(
    private val max: Int = 400,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val lines = ArrayDeque<String>()
    /**
     * Insertion order is eviction order: a repeat of a known key updates its count without moving
     * it, so the earliest-seen key is dropped first.
     */
    private val counts = LinkedHashMap<String, Int>()
    // One formatter, reused for every line.
    private val stamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /**
     * Logs [text] under [key], returning whether it was logged. Without a [key] it always is.
     * With one, the [keep] rule decides.
     */
    @Synchronized
    fun log(text: String, key: String? = null): Boolean {
        val n = if (key != null) (counts[key] ?: 0) + 1 else 1
        if (key != null) {
            // Counted before the keep check, so skipped events still add to the total. A key that
            // was evicted starts again at 1.
            counts[key] = n
            // Bounded: the oldest key goes once too many are remembered.
            if (counts.size > MAX_KEYS) counts.remove(counts.keys.first())
            // With the defaults, occurrences 1–3, 50, 100, 150… are logged, and 4–49 and 51–99 are
            // only counted.
            if (!keep(n)) return false
        }
        // Formatting stays under the lock because one SimpleDateFormat is shared and is not
        // thread-safe. Lines without a key have n = 1, so they never get a tag.
        lines.addLast("${stamp.format(Date(clock()))} $text" + if (n > 1) " (#$n)" else "")
        while (lines.size > max) lines.removeFirst()
        return true
    }

    /** The ring with its repeated-event counts, sorted by text, for the export. */
    @Synchronized
    fun report(header: String): String {
        // Only keys seen more than KEEP_FIRST times are listed, since only those can have unlogged
        // events.
        val repeated = counts.filter { it.value > KEEP_FIRST }
            .map { (key, n) -> "$key×$n" }.sorted().joined(", ")
        return buildString {
            append(header.trimEnd()).append('\n')
            if (repeated.isNotEmpty()) append("repeated: ").append(repeated).append('\n')
            lines.forEach { append(it).append('\n') }
        }
    }

    /** The logged lines, oldest first, each stamped `HH:mm:ss.SSS`. */
    @Synchronized fun lines(): List<String> = lines.toList()

    @Synchronized fun clear() {
        lines.clear()
        counts.clear()
    }

    companion object {
        /** The first few events of a kind are logged. */
        const val KEEP_FIRST = 3

        /** After those, every [KEEP_EVERY]-th of a key is logged and the rest only counted. */
        const val KEEP_EVERY = 50

        /** Keys remembered at most — oldest dropped first. */
        private const val MAX_KEYS = 2_000

        /** Whether the [n]-th occurrence of a key has to be logged. */
        fun keep(n: Int): Boolean = n <= KEEP_FIRST || n % KEEP_EVERY == 0

        /** A short prefix of an identifier for a log key, colons removed; "?" for null. */
        fun short(address: String?): String = address?.replace(":", "")?.take(8) ?: "?"

        /** A link key: a short scheme prefix up to its colon is kept, the rest cut down by [short]. */
        fun link(id: String): String {
            val colon = id.indexOf(':')
            // A colon at index 0–2 keeps its prefix: "ab:12:34:56:78:9a" becomes "ab:12345678". A
            // later or missing colon shortens the whole id.
            return if (colon in 0..2) id.substring(0, colon + 1) + short(id.substring(colon + 1))
            else short(id)
        }

        private fun List<String>.joined(sep: String): String = joinToString(sep)
    }
}
