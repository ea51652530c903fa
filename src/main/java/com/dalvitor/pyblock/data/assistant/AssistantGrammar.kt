package com.dalvitor.pyblock.data.assistant

/**
 * GBNF grammars that constrain the model to the expected JSON shape. The
 * "reason"/"headline" strings are anchored on a per-language opener.
 */
object AssistantGrammar {

    // char := any character except a quote, backslash, or control char.
    private const val CHAR = "char ::= [^\"\\\\\\x00-\\x1F\\x7F]"
    /**
     * Allows at most four spaces or newlines between tokens, and no tabs or carriage returns, so
     * the model cannot pad the reply indefinitely.
     */
    private const val WS = "ws ::= [ \\n]{0,4}"

    const val SCAM_MAX_TOKENS = 160

    const val NOTE_MAX_TOKENS = 384

    /**
     * Each value becomes a quoted JSON string literal. For example, ["none", "low"] gives
     * "\"none\"" | "\"low\"". Values must not contain a quote or backslash.
     */
    private fun alt(values: Collection<String>): String =
        values.joinToString(" | ") { "\"\\\"$it\\\"\"" }

    fun scam(lang: String): String {
        val opener = NoteLanguage.opener(AssistantFeature.SCAM_CHECK, lang)
        // The reason's 140-character cap includes the opener.
        val reasonRoom = 140 - opener.codePointCount(0, opener.length)
        return listOf(
            "root ::= \"{\" ws \"\\\"risk\\\":\" ws risk \",\" ws " +
                "\"\\\"kind\\\":\" ws kind \",\" ws \"\\\"reason\\\":\" ws reason ws \"}\"",
            "risk ::= ${alt(LocalAssistant.RISKS_ORDERED)}",
            "kind ::= ${alt(LocalAssistant.KINDS_ORDERED)}",
            "reason ::= \"\\\"\" \"$opener\" char{1,$reasonRoom} \"\\\"\"",
            CHAR,
            WS,
        ).joinToString("\n")
    }

    fun note(lang: String): String {
        val opener = NoteLanguage.opener(AssistantFeature.SEND_NOTE, lang)
        // The headline's 80-character cap includes the opener.
        val headlineRoom = 80 - opener.codePointCount(0, opener.length)
        // Points are limited to one to four entries of 1 to 140 characters each.
        return listOf(
            "root ::= \"{\" ws \"\\\"headline\\\":\" ws headline \",\" ws " +
                "\"\\\"points\\\":\" ws \"[\" ws point (\",\" ws point){0,3} " +
                "ws \"]\" ws \"}\"",
            "headline ::= \"\\\"\" \"$opener\" char{1,$headlineRoom} \"\\\"\"",
            "point ::= \"\\\"\" char{1,140} \"\\\"\"",
            CHAR,
            WS,
        ).joinToString("\n")
    }

    /** Output-format hint for the scam check. */
    fun scamHint(language: String): String =
        "Answer with one JSON object and nothing else: " +
            "{\"risk\": \"none|low|high\", \"kind\": \"...\", \"reason\": \"one sentence in $language\"}. " +
            "Ordinary chat about fees, prices, mining or greetings is \"none\"."

    /** Output-format hint for the send note. */
    fun noteHint(language: String): String =
        "Answer with one JSON object and nothing else, written in $language: " +
            "{\"headline\": \"...\", \"points\": [\"...\"]}."

}
