package com.dalvitor.pyblock.data.store

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app's language: the user's stored choice, else the device language. [LocalizedApp]
 * recomposes on [lang]; code without a composition reads strings through [str].
 */
object LocaleStore {

    private const val PREFS = "pyblock_locale"
    private const val KEY = "lang"

    @Volatile private var prefs: SharedPreferences? = null

    private val _lang = MutableStateFlow(deviceLang())
    /** The active language code (e.g. "en", "pt-br"); never empty. */
    val lang: StateFlow<String> = _lang.asStateFlow()

    /** Loads the stored choice. */
    fun init(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        _lang.value = p.getString(KEY, null)?.let(::normalize) ?: deviceLang()
    }

    /**
     * Choose the app language; `null` or a blank code clears the choice so the device
     * language applies again.
     */
    fun set(ctx: Context, code: String?) {
        val p = prefs ?: ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { prefs = it }
        val choice = code?.let(::normalize)
        _lang.value = choice ?: deviceLang()
        p.edit()?.also { e -> if (choice == null) e.remove(KEY) else e.putString(KEY, choice) }?.apply()
    }

    /** The [Locale] for a language code as [lang] holds it. */
    fun locale(lang: String): Locale = Locale.forLanguageTag(lang)

    /** String [id] of [ctx]'s resources in the app language, formatted with [args]. */
    fun str(ctx: Context, id: Int, vararg args: Any): String {
        val cfg = Configuration(ctx.resources.configuration)
        cfg.setLocale(locale(_lang.value))
        val c = ctx.createConfigurationContext(cfg)
        return if (args.isEmpty()) c.getString(id) else c.getString(id, *args)
    }

    /** Lower-case BCP-47 tag with '-' separators; null when it names no language. */
    private fun normalize(code: String): String? =
        code.trim().replace('_', '-').lowercase(Locale.ROOT).takeIf { locale(it).language.isNotEmpty() }

    private fun deviceLang(): String = Locale.getDefault().toLanguageTag().lowercase(Locale.ROOT)
        .takeIf { locale(it).language.isNotEmpty() } ?: "en"
}
