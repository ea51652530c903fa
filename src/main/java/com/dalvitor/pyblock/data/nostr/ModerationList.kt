package com.dalvitor.pyblock.data.nostr

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** One author-published, client-enforced moderation status. */
data class ModerationList(
    val id: String,
    val createdAt: Long,
    val events: Set<String>,
    val pubkeys: Set<String>,
    val event: NostrEvent,
) {
    val entryCount: Int
        get() = events.size + pubkeys.size

    /**
     * Whether this status hides an event with these fields from the room feed. Identifiers are
     * matched case-insensitively; nothing is hidden outside [Context.ROOM].
     */
    fun hides(
        kind: Int,
        id: String,
        pubkey: String,
        tags: List<List<String>>,
        context: Context,
    ): Boolean {
        // A DM never hides anything, whatever the status names.
        if (context != Context.ROOM) return false
        val evt = id.lowercase()
        val author = pubkey.lowercase()
        return when (kind) {
            42 -> evt in events || author in pubkeys

            // A reaction is hidden when it, its author, or the event it reacts to (last `e` tag)
            // is named by the status.
            7 -> evt in events || author in pubkeys ||
                tags.lastOrNull { it.size >= 2 && it[0] == "e" }?.get(1)
                    ?.lowercase()?.let { it in events } == true

            // Edits are hidden with their own id, their author, or the post they edit.
            1010 -> evt in events || author in pubkeys || ChatEditRules.target(tags)?.let { it in events } == true

            // Other kinds are never hidden.
            else -> false
        }
    }

    /**
     * Always judged in ROOM context.
     */
    fun hides(ev: NostrEvent): Boolean = hides(ev.kind, ev.id, ev.pubkey, ev.tags, Context.ROOM)

    /** Whether a known edit is hidden by its own id or by its author. */
    fun hidesEdit(e: ChatEdit): Boolean = e.id.lowercase() in events || e.author.lowercase() in pubkeys

    /** The underlying event as JSON, with its signature intact. */
    fun encode(): String = encodeEvent(event)

    enum class Context { ROOM, DM }

    companion object {
        const val KIND = 30000
        const val D_TAG = "pyblock-moderation"

        /** Seconds a status's `created_at` may lie ahead of `now`. */
        const val MAX_FUTURE = 900L

        /** Upper bounds on `e`/`p` entries and on all tags; exceeding either is invalid rather than truncated. */
        const val MAX_ENTRIES = 5000
        const val MAX_TAGS = 5016

        /**
         * 6 hours, 21,600,000 ms.
         */
        const val EVERY_MS = 6L * 60 * 60 * 1000

        /**
         * 10 minutes, 600,000 ms.
         */
        const val MIN_GAP_MS = 10L * 60 * 1000

        private fun hex64(s: String) = s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }

        /**
         * Parse and verify a fetched event from the official author; null when it is not a valid
         * status.
         */
        fun parse(
            ev: NostrEvent,
            official: String,
            now: Long,
            verify: (NostrEvent) -> Boolean,
        ): ModerationList? {
            if (ev.kind != KIND || !ev.pubkey.equals(official, true)) return null
            // created_at is in seconds, so now must be in seconds too; 900 allows 15 minutes of
            // clock skew.
            if (ev.created_at > now + MAX_FUTURE) return null
            // 5016 is MAX_ENTRIES plus 16, which leaves room for the d tag and a few others at the
            // full entry limit.
            if (ev.tags.size > MAX_TAGS || ev.tags.none { it.size >= 2 && it[0] == "d" && it[1] == D_TAG }) {
                return null
            }
            val e = HashSet<String>()
            val p = HashSet<String>()
            var count = 0
            // An empty tag has no first element and is skipped, and only e and p tags count toward
            // MAX_ENTRIES.
            ev.tags.forEach { tag -> when (tag.firstOrNull()) {
                "e", "p" -> {
                    // Every `e`/`p` tag counts, valid or not.
                    if (++count > MAX_ENTRIES) return null
                    // Only lowercase 64-digit hex is kept, so uppercase or malformed entries are
                    // dropped here yet still counted above; hides() lowercases its inputs, so
                    // matching against these sets works.
                    if (tag.size >= 2 && hex64(tag[1])) {
                        if (tag[0] == "e") e += tag[1] else p += tag[1]
                    }
                }
            } }
            // Signature verification runs last, so the cheap kind, author, time and tag checks
            // reject bad input before it is paid for.
            if (!verify(ev)) return null
            return ModerationList(ev.id.lowercase(), ev.created_at, e, p, ev)
        }

        /** Replacement order: newest timestamp, then lowest id — deterministic on a tie. */
        fun newer(a: ModerationList, b: ModerationList?): Boolean {
            if (b == null || a.createdAt > b.createdAt) return true
            if (a.createdAt < b.createdAt) return false
            // On equal timestamps the lexically smaller id wins; parse lowercases ids so both
            // sides compare alike.
            return a.id < b.id
        }

        /** Split events into those the status hides in the room feed (first) and the rest. */
        fun partition(list: List<NostrEvent>, l: ModerationList): Pair<List<NostrEvent>, List<NostrEvent>> {
            val out = ArrayList<NostrEvent>()
            val keep = ArrayList<NostrEvent>()
            // Each result list keeps its input order.
            for (e in list) if (l.hides(e)) out += e else keep += e
            return out to keep
        }

        /** Drop the hidden events' entries and the hidden authors from a reaction map, then any
         * entries left empty. Identifiers are compared case-insensitively. */
        fun purgeReactions(
            r: Map<String, Map<String, Set<String>>>,
            l: ModerationList,
        ): Map<String, Map<String, Set<String>>> = r
            .filterKeys { it.lowercase() !in l.events }
            .mapValues { (_, per) -> per.mapValues { (_, authors) -> authors.filterTo(HashSet()) { it.lowercase() !in l.pubkeys } }
                .filterValues(Set<String>::isNotEmpty) }
            .filterValues(Map<String, Set<String>>::isNotEmpty)

        /** Relay filter for the latest status from [official]. */
        fun filterJson(official: String): String = JsonObject(
            mapOf(
                "kinds" to JsonArray(listOf(JsonPrimitive(KIND))),
                "authors" to JsonArray(listOf(JsonPrimitive(official))),
                "#d" to JsonArray(listOf(JsonPrimitive(D_TAG))),
                "limit" to JsonPrimitive(1),
            ),
        ).toString()

        /**
         * Fields are written exactly as stored and nothing is recomputed, so encode followed by
         * decodeEvent yields the same event.
         */
        fun encodeEvent(ev: NostrEvent): String = JsonObject(mapOf(
            "id" to JsonPrimitive(ev.id),
            "pubkey" to JsonPrimitive(ev.pubkey),
            "created_at" to JsonPrimitive(ev.created_at),
            "kind" to JsonPrimitive(ev.kind),
            "tags" to JsonArray(ev.tags.map { tag -> JsonArray(tag.map { JsonPrimitive(it) }) }),
            "content" to JsonPrimitive(ev.content),
            "sig" to JsonPrimitive(ev.sig),
        )).toString()

        fun decodeEvent(s: String): NostrEvent? = runCatching {
            val o = json.parseToJsonElement(s).jsonObject
            // With no tags the event decodes, but parse rejects it for lacking the d tag.
            val tags = o["tags"]?.jsonArray?.map { tagElement ->
                tagElement.jsonArray.map { tagValue ->
                    val primitive = tagValue.jsonPrimitive
                    // Tag values must be JSON strings; a number or null throws, and runCatching
                    // turns that into null.
                    require(primitive.isString)
                    primitive.content
                }
            } ?: emptyList()
            fun req(n: String): String {
                // A missing field throws on !! and a non-string throws in require; either way
                // decodeEvent returns null.
                val primitive = o[n]!!.jsonPrimitive
                require(primitive.isString)
                return primitive.content
            }
            NostrEvent(
                req("id"),
                req("pubkey"),
                o["created_at"]!!.jsonPrimitive.long,
                o["kind"]!!.jsonPrimitive.int,
                tags,
                req("content"),
                req("sig"),
            )
        }.getOrNull()

        fun load(
            raw: String?,
            official: String,
            now: Long,
            verify: (NostrEvent) -> Boolean,
        ): ModerationList? {
            // The size cap is checked before any JSON parsing.
            if (raw == null || raw.length > 1_000_000) return null
            val event = decodeEvent(raw) ?: return null
            return parse(event, official, now, verify)
        }

        private val json = Json { isLenient = false; ignoreUnknownKeys = true }
    }
}
