package com.dalvitor.pyblock.data.chat

import android.content.Context
import android.content.SharedPreferences

import com.dalvitor.pyblock.data.store.LocaleStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Chat translation target language — defaults to the app language, with an
 * optional override persisted in SharedPreferences.
 */
object TranslateTarget {

    /** A translation target: language code and its native name. */
    data class Language(val code: String, val native: String)

    /** Supported targets — ISO 639-1 codes with native names. */
    val languages: List<Language> = listOf(
        Language("en", "English"),
        Language("es", "Español"),
        Language("it", "Italiano"),
        Language("zh", "中文"),
        Language("de", "Deutsch"),
        Language("fr", "Français"),
        Language("pt", "Português"),
        Language("pl", "Polski"),
        Language("ru", "Русский"),
        Language("uk", "Українська"),
        Language("nl", "Nederlands"),
        Language("tr", "Türkçe"),
        Language("cs", "Čeština"),
        Language("ja", "日本語"),
    )

    /** Native display name for a language code; the normalized code itself if unknown. */
    fun nativeName(code: String): String {
        val c = TranslationModels.lang(code)
        return languages.firstOrNull { it.code == c }?.native ?: c
    }

    private const val PREFS = "pyblock_translate"
    private const val KEY = "target"

    private val _choice = MutableStateFlow<String?>(null)
    /** The stored explicit override (a lang code); null when unset (default = app lang). */
    val choice: StateFlow<String?> = _choice.asStateFlow()

    @Volatile private var prefs: SharedPreferences? = null

    /** Loads the stored override once; later calls do nothing. */
    fun init(ctx: Context) {
        if (prefs != null) return
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        val stored = p.getString(KEY, null)
        // A stored code that is no longer in languages is ignored, so the app language applies
        // again.
        _choice.value = stored?.takeIf { v -> languages.any { it.code == v } }
    }

    /**
     * Choose an explicit target, or clear it: `null` or an unsupported code
     * falls back to the app lang and removes the stored value.
     */
    fun set(ctx: Context, code: String?) {
        // Loads prefs first. Without it, prefs would still be null and the choice would not be
        // persisted.
        init(ctx)
        // The code is normalized before the support check. An unsupported result becomes null,
        // which clears the override rather than storing it.
        val eff = code?.let { TranslationModels.lang(it) }?.takeIf { v -> languages.any { it.code == v } }
        _choice.value = eff
        prefs?.edit()?.also { e ->
            if (eff == null) e.remove(KEY) else e.putString(KEY, eff)
        }?.apply()
    }

    /** The resolved effective target (supported override, else app lang). */
    fun resolve(choice: String?, appLang: String): String {
        val eff = choice?.let { TranslationModels.lang(it) }?.takeIf { v -> languages.any { it.code == v } }
        // appLang is normalized but not checked against languages, so the result may be an
        // unsupported code.
        return eff ?: TranslationModels.lang(appLang)
    }

    /** The resolved target reading the current app lang. */
    fun current(ctx: Context): String {
        init(ctx)
        // The app language is read on every call, so a target without an override follows language
        // changes.
        return resolve(_choice.value, LocaleStore.lang.value)
    }
}
