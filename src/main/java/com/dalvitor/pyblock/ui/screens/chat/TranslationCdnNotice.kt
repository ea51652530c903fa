package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import android.content.SharedPreferences

/**
 * The one-time heads-up for the third-party translation CDN. Its seen-flag is persisted
 * so the warning isn't repeated.
 */
internal object TranslationCdnNotice {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("pyblock_translate", Context.MODE_PRIVATE)
    /**
     * A failed read counts as not seen, so the notice is shown rather than skipped.
     */
    fun seen(ctx: Context): Boolean = runCatching { prefs(ctx).getBoolean("cdn_notice", false) }.getOrDefault(false)
    fun markSeen(ctx: Context) {
        // apply() writes to disk asynchronously. A following seen() call already gets true from
        // the in-memory prefs.
        prefs(ctx).edit().putBoolean("cdn_notice", true).apply()
    }
}
