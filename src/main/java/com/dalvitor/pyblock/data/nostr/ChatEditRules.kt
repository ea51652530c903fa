package com.dalvitor.pyblock.data.nostr

/**
 * Pure policy for chat edits. An edit is a kind-1010 event by the same pubkey
 * as the original, active only within [WINDOW_SECONDS]. Among valid edits of
 * one line, the one with the greatest `created_at` wins (event id breaks ties).
 * Originals that are not plain text are never editable.
 */
object ChatEditRules {
    const val KIND = 1010
    const val MARKER = "edit"

    /** 1 hour from the original `created_at`, inclusive. */
    const val WINDOW_SECONDS = 60L * 60L

    /**
     * Protocol-prefixed originals that must stay byte-stable.
     * Content starting with `[` is rejected separately via [plain].
     */
    val CARD_PREFIXES = listOf("bitcoin:", "blake2b:", "lightning:")

    /**
     * The 64-character original event id referenced by a kind-1010 event, taken
     * from the first marked `e` tag (`["e", id, relay, "edit"]`). Returned
     * lowercase, or null when no such tag exists.
     */
    fun target(tags: List<List<String>>): String? =
        tags.firstOrNull {
            // Only the first tag with at least four entries, the edit marker and a 64-character id
            // counts. Any later marked tags are ignored.
            it.size >= 4 && it[0] == "e" && it[3] == MARKER && it[1].length == 64
        }?.get(1)?.lowercase()

    /** Tags for a room edit: the room root and the edited line. */
    fun roomTags(room: String, original: String): List<List<String>> = listOf(
        listOf("e", room, "", "root"),
        listOf("e", original, "", MARKER),
    )

    /** Tags for a direct edit — the target alone. */
    fun dmTag(original: String): List<String> = listOf("e", original, "", MARKER)

    /**
     * True when an edit passes policy: same pubkey as the original (case-insensitive),
     * published within `[0, 3600]` seconds after the original, not blank and at most
     * 2000 UTF-16 units long.
     */
    fun valid(
        originalAuthor: String,
        originalAt: Long,
        editAuthor: String,
        editAt: Long,
        content: String,
    ): Boolean = originalAuthor.equals(editAuthor, ignoreCase = true)
        && editAt >= originalAt
        && editAt - originalAt <= WINDOW_SECONDS
        && content.isNotBlank()
        && content.length <= 2000

    /** A text the editor may display, list and replace: non-empty, not starting
     *  with `[`, no protocol prefix, no line starting with "pyblock:". */
    fun plain(text: String): Boolean {
        // Trimming first means leading whitespace cannot hide a `[` or a protocol prefix.
        val t = text.trim()
        if (t.isEmpty() || t.startsWith("[")) return false
        val lower = t.lowercase()
        // Prefixes are matched against the lowercased text, so "Bitcoin:" is rejected as well.
        if (CARD_PREFIXES.any(lower::startsWith)) return false
        // Splitting on both '\n' and '\r' covers LF, CR and CRLF endings. The empty piece between
        // CR and LF never matches.
        if (t.split('\n', '\r').any { it.startsWith("pyblock:") }) return false
        return true
    }

    /**
     * Deterministic total order among edits: greatest `created_at`, then
     * greatest event id.
     */
    fun newer(aAt: Long, aId: String, bAt: Long, bId: String): Boolean =
        aAt > bAt || (aAt == bAt && aId.lowercase() > bId.lowercase())

    /** Can the editor still open a message from [at]? */
    fun editable(at: Long, now: Long): Boolean {
        // A negative age (at later than now) falls outside the range. With at=1000, now=4600 gives
        // age 3600 and is still editable, but now=4601 is not.
        val age = now - at
        return age in 0..WINDOW_SECONDS
    }
}
