package com.dalvitor.pyblock.data.chat

import com.dalvitor.pyblock.data.assistant.ScamShield
import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.Ephemeral

/**
 * Translated display text for DM rows, kept OUT of the message itself.
 *
 * Translation replaces only what is drawn; the message keeps its original text.
 */
data class DmTranslations(
    /** message id -> the source text it was translated FROM plus its translation */
    val entries: Map<String, Entry> = emptyMap(),
    /** message id -> transient non-text state not represented by `entries` */
    val notes: Map<String, Note> = emptyMap(),
) {
    /**
     * @property source the message text the translation was made from
     * @property text the translation
     * @property expiresAt the message's own expiry at the time of translation
     */
    data class Entry(
        val source: String,
        val text: String,
        val expiresAt: Long?,
    )

    enum class Note { SAME, UNAVAILABLE, DOWNLOAD_FAILED }

    val isEmpty: Boolean get() = entries.isEmpty() && notes.isEmpty()

    /**
     * Display lookup gated by the CURRENT message row. A changed text under the
     * same id, or an expiry, stops using the translation even before pruning runs.
     */
    fun shown(m: DMMessage, now: Long): String? {
        if (Ephemeral.expired(m.expiresAt, now)) return null
        val e = entries[m.id] ?: return null
        // The translation is shown only while the row's text still equals the text it was made
        // from.
        return e.text.takeIf { e.source == m.text }
    }

    /** Transient row state for a message, if any. */
    fun note(id: String): Note? = notes[id]

    fun withText(id: String, source: String, text: String, live: DMMessage?, now: Long): DmTranslations {
        // A result for a message that has changed, expired or vanished clears any stored state for
        // that id instead of being stored.
        if (!current(id, source, live, now)) return forget(id)
        // Calling live!! cannot throw here, because current() has already required live to be
        // non-null.
        return copy(entries = entries + (id to Entry(source, text, live!!.expiresAt)), notes = notes - id)
    }

    fun withNote(id: String, source: String, note: Note, live: DMMessage?, now: Long): DmTranslations {
        if (!current(id, source, live, now)) return forget(id)
        // Recording a note removes any translation for that id. Likewise, withText removes any
        // note, so an id never holds both.
        return copy(entries = entries - id, notes = notes + (id to note))
    }

    /**
     * Returns this unchanged when the id is unknown, avoiding a copy.
     */
    fun forget(id: String) = if (id !in entries && id !in notes) this else copy(entries = entries - id, notes = notes - id)

    /**
     * Drop every entry whose message is gone, changed or expired, and every note
     * whose message is gone.
     */
    fun pruned(live: List<DMMessage>, now: Long): DmTranslations {
        if (isEmpty) return this
        val byId = live.associateBy(DMMessage::id)
        val keptEntries = entries.filter { (id, e) ->
            val m = byId[id] ?: return@filter false
            m.text == e.source && !Ephemeral.expired(m.expiresAt, now)
        }
        // Notes are dropped only when their message is gone; a text change or expiry keeps them.
        val keptNotes = notes.filterKeys(byId::containsKey)
        // Returns the same instance when nothing was removed, so an unchanged state is not
        // reallocated.
        return if (keptEntries.size == entries.size && keptNotes.size == notes.size) this
        else DmTranslations(keptEntries, keptNotes)
    }

    private fun current(id: String, source: String, live: DMMessage?, now: Long) =
        live != null && live.id == id && live.text == source && !Ephemeral.expired(live.expiresAt, now)

    companion object {
        /** Whether [text] is plain text that may be offered for translation; decided by ScamShield. */
        fun isPlainText(text: String, room: Boolean = false): Boolean = ScamShield.isPlainText(text, room)

        fun offer(text: String): Boolean = isPlainText(text, false)
    }
}
