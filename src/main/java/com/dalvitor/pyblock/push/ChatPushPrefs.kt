package com.dalvitor.pyblock.push

import android.content.Context
import android.content.SharedPreferences

/**
 * Chat-push settings: the message-text preview and the mention push switch.
 */
object ChatPushPrefs {
    // `pyblock_chat_push_settings` — not `pyblock_chat_push`, which holds the
    // delivery-gate ring in ChatNotifier.
    private const val PREFS = "pyblock_chat_push_settings"

    /** Message text stays hidden in notifications unless the user opts in. */
    const val SHOW_TEXT_DEFAULT = false

    /**
     * Show message text in notifications. Default off: a notification says a
     * message arrived, not what it says.
     */
    fun showText(ctx: Context): Boolean =
        runCatching { p(ctx).getBoolean("push_show_text", SHOW_TEXT_DEFAULT) }.getOrDefault(SHOW_TEXT_DEFAULT)

    /**
     * A failed write is dropped silently, and showText keeps returning the stored or default
     * value.
     */
    fun setShowText(ctx: Context, v: Boolean) {
        runCatching { p(ctx).edit().putBoolean("push_show_text", v).apply() }
    }

    /** Whether room mentions raise a push. Default on. */
    fun mentionPush(ctx: Context): Boolean =
        runCatching { p(ctx).getBoolean("mention_push", true) }.getOrDefault(true)

    /**
     * SharedPreferences apply updates memory at once, so the listener below already reads the new
     * value. Listener failures are swallowed.
     */
    fun setMentionPush(ctx: Context, v: Boolean) {
        runCatching { p(ctx).edit().putBoolean("mention_push", v).apply() }
        // Tell the registered listener, if any, with the application context.
        runCatching { onMentionChanged?.invoke(ctx.applicationContext) }
    }

    /** Hook invoked after the mention switch changes; null when nobody listens. */
    @Volatile var onMentionChanged: ((Context) -> Unit)? = null

    /**
     * Uses the application context, so an Activity is never held. Every accessor shares this one
     * file.
     */
    private fun p(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
