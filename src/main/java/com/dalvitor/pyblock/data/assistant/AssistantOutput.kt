package com.dalvitor.pyblock.data.assistant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parses a model reply strictly: extra text, a fence, or a missing, renamed or
 * extra field yields null.
 */
object AssistantOutput {

    /**
     * Non-lenient parsing rejects unquoted keys and unquoted string values.
     */
    private val json = Json { isLenient = false }

    private fun obj(text: String): JsonObject? {
        // The bare object or nothing: a fence or preamble is grounds to drop.
        val s = text.trim()
        if (s.startsWith("{") && s.endsWith("}")) {
            // Malformed JSON gives null instead of throwing.
            return runCatching { json.parseToJsonElement(s) as? JsonObject }.getOrNull()
        }
        return null
    }

    /**
     * Numbers, booleans and JSON null give null here, so "risk": 1 fails the whole verdict.
     */
    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    fun scamVerdict(text: String): ScamVerdict? {
        val o = obj(text) ?: return null
        // Exactly these fields: a missing risk is never a quiet pass.
        if (o.keys != setOf("risk", "kind", "reason")) return null
        // Any string passes. Risk and kind are not checked against the allowed lists here.
        return ScamVerdict(
            risk = str(o, "risk") ?: return null,
            kind = str(o, "kind") ?: return null,
            reason = str(o, "reason") ?: return null,
        )
    }

    fun sendNote(text: String): SendNote? {
        val o = obj(text) ?: return null
        if (o.keys != setOf("headline", "points")) return null
        // An empty points array parses to a note with no points. Only the grammar demands at least
        // one.
        val array = o["points"] as? JsonArray ?: return null
        val points = array.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
        if (points.size != array.size) return null // a non-string point is not dropped silently.
        return SendNote(
            headline = str(o, "headline") ?: return null,
            points = points,
        )
    }

    const val SCAM_JSON =
        """Answer with one JSON object and nothing else: {"risk": "none|low|high", "kind": "...", "reason": "..."}."""

    const val NOTE_JSON =
        """Answer with one JSON object and nothing else: {"headline": "...", "points": ["..."]}."""
}
