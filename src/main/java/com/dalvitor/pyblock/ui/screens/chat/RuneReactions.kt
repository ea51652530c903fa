package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.ui.stickers.Rune

/**
 * Reaction runes. A reaction's content is mapped to a [Rune] and sent as the
 * rune's glyph.
 */
object RuneReactions {

    /** Quick-reaction set. */
    val runes = listOf(
        Rune.TIWAZ, Rune.WUNJO, Rune.KENAZ,
        Rune.GEBO, Rune.FEHU, Rune.ALGIZ
    )

    /**
     * Resolve a reaction's content to a rune. A rune glyph matches itself;
     * otherwise a fixed set of emoji, "+" and the empty reaction map to a rune.
     * Anything else returns null.
     */
    fun runeFor(reaction: String): Rune? {
        // Trimming means surrounding whitespace does not stop a glyph or emoji from matching.
        val content = reaction.trim()
        // Glyphs are checked first, so a rune glyph always resolves to itself before the emoji
        // table is tried.
        Rune.entries.firstOrNull { it.glyph == content }?.let { return it }
        // Matching is exact, so forms with and without the U+FE0F variation selector are listed
        // separately. The empty string and "+" are the Nostr default "like" reactions.
        return when (content) {
            "",
            "+",
            "👍",
            "\u2b06\ufe0f" -> Rune.TIWAZ
            "\u2764\ufe0f",
            "\u2665\ufe0f" -> Rune.GEBO
            "🔥" -> Rune.KENAZ
            "⚡",
            "\u26a1\ufe0f" -> Rune.SOWILO
            "✅" -> Rune.ALGIZ
            "😂",
            "🤣",
            "😁",
            "😄",
            "🙂" -> Rune.WUNJO
            "🙏",
            "🎁" -> Rune.GEBO
            "💰",
            "🤑",
            "🐋" -> Rune.FEHU
            "\ud83d\udee1\ufe0f" -> Rune.ALGIZ
            else -> null
        }
    }

    /**
     * Canonical wire form: recognized inputs collapse to their rune glyph,
     * anything else is returned unchanged.
     */
    fun normalize(reaction: String): String = runeFor(reaction)?.glyph ?: reaction
}
