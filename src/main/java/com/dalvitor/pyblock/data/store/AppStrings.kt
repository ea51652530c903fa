package com.dalvitor.pyblock.data.store

import android.content.Context

/** Context-accepting string lookup for call sites that only have an Application context. */
object AppStrings {
    @Volatile
    private var app: Context? = null
    fun init(ctx: Context) { app = ctx.applicationContext }
    fun context(): Context? = app
    fun get(id: Int, vararg args: Any): String {
        // Returns an empty string until init has run, rather than throwing.
        val c = app ?: return ""
        return LocaleStore.str(c, id, *args)
    }
}
