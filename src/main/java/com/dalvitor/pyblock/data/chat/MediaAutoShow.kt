/*
 * Decides whether media is shown automatically, whether a group picture appears and whether a
 * stranger warning is raised, from the sender's origin and a user setting kept in private
 * SharedPreferences. The setting is stored by its wire string, and reads that throw fall back to
 * defaults.
 */
package com.dalvitor.pyblock.data.chat

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

enum class MediaAutoShow(val wire: String) {
    CONTACTS("contacts"), ALWAYS("always"), NEVER("never");

    enum class Origin { MINE, CONTACT, STRANGER }

    companion object {
        /**
         * An unknown or null value falls back to CONTACTS, so an unset preference means the
         * contacts default.
         */
        fun parse(s: String?) = values().firstOrNull { it.wire == s } ?: CONTACTS

        /**
         * Own media always shows, whatever the setting. Under CONTACTS, a contact's media shows
         * only outside a room: CONTACT with inRoom true gives false.
         */
        fun autoShows(origin: Origin, inRoom: Boolean, setting: MediaAutoShow): Boolean = when {
            origin == Origin.MINE -> true
            setting == ALWAYS -> true
            setting == NEVER -> false
            else -> origin == Origin.CONTACT && !inRoom
        }

        fun showsGroupPicture(creator: Origin, setting: MediaAutoShow): Boolean =
            setting != NEVER && (creator == Origin.MINE || creator == Origin.CONTACT)

        fun warns(origin: Origin, warningOff: Boolean): Boolean =
            origin == Origin.STRANGER && !warningOff

        val state = MutableStateFlow<MediaAutoShow?>(null)

        const val PREFS = "pyblock_media_safety"
        const val KEY = "auto_show_v1"
        const val WARN_OFF_KEY = "stranger_warning_off_v1"

        private fun prefs(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        fun current(ctx: Context) = runCatching {
            parse(prefs(ctx).getString(KEY, null))
        }.getOrDefault(CONTACTS)

        fun set(ctx: Context, v: MediaAutoShow) {
            // Any exception from the write is swallowed, so a failed save leaves the earlier value
            // in place.
            runCatching { prefs(ctx).edit().putString(KEY, v.wire).apply() }
        }

        fun warningOff(ctx: Context) = runCatching {
            prefs(ctx).getBoolean(WARN_OFF_KEY, false)
        }.getOrDefault(false)

        fun setWarningOff(ctx: Context, v: Boolean) {
            runCatching { prefs(ctx).edit().putBoolean(WARN_OFF_KEY, v).apply() }
        }
    }
}
