/*
 * Loads and saves the recent-sticker list in private shared preferences, with push writing back
 * the list that load reads.
 */
package com.dalvitor.pyblock.ui.stickers

import android.content.Context
import com.dalvitor.pyblock.data.chat.StickerCatalog
import com.dalvitor.pyblock.data.chat.StickerRef

/** Recently-used stickers (cap 24), most-recent first, persisted as comma-joined ids. */
object StickerRecents {
    private const val KEY = "pyblock.stickers.recent"
    const val MAX = 24
    private const val PREFS = "pyblock_chat_ui"

    fun load(ctx: Context): List<StickerRef> {
        val catalog = StickerCatalog.current
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "") ?: ""
        // Ids the current catalog cannot resolve are skipped, repeats are dropped and the list is
        // cut to MAX.
        return raw.split(",").mapNotNull { catalog.ref(it) }.distinct().take(MAX)
    }

    fun push(ctx: Context, s: StickerRef) {
        // Re-pushing a listed sticker moves it to the front instead of duplicating it; once full,
        // the oldest entry falls off.
        val ids = (listOf(s) + load(ctx).filterNot { it == s }).take(MAX).joinToString(",") { it.id }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, ids).apply()
    }
}
