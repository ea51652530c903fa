package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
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

// ---- rendering --------------------------------------------------------------------------

/** Draw a bespoke reaction glyph (segments traced on a 0..100 grid) in [color]. */
@Composable
fun RuneMark(rune: Rune, color: Color, iconSize: Dp = 16.dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(iconSize)) {
        // One grid unit in pixels. A 16.dp icon at density 2 is 32 px wide, so s = 0.32 and grid
        // point 100 lands on the right edge.
        val s = size.width / 100f
        // Stroke is 12 grid units, so it scales with the icon. In the 32 px example it is 3.84 px.
        val stroke = 12f * s
        for (seg in rune.segments) {
            drawLine(
                color = color,
                start = Offset(seg[0] * s, seg[1] * s),
                end = Offset(seg[2] * s, seg[3] * s),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * A reaction key drawn as an engraved sigil rather than a font glyph: the rune that
 * [RuneReactions.runeFor] maps the key to; anything else falls back to a dot so a
 * reaction never renders blank.
 */
@Composable
fun ReactionMark(reaction: String, color: Color, size: Dp = 11.dp) {
    val rune = RuneReactions.runeFor(reaction)
    if (rune != null) {
        RuneMark(rune, color, size)
    } else {
        // Unknown keys get a dot at 40% of the size and 60% alpha, keeping the slot the same size
        // as a rune.
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier.size(size * 0.4f).background(color.copy(alpha = 0.6f), CircleShape),
            )
        }
    }
}
