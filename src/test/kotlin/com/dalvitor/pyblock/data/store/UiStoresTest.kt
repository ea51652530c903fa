/*
 * Checks ThemeStore's palette rules and LocaleStore's language choice under Robolectric. The
 * pyblock_theme and pyblock_locale prefs are read and written directly, to set up stored values or
 * check what was stored.
 */
package com.dalvitor.pyblock.data.store

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the UI stores: the free palette without the whale tier, and the language choice. */
@RunWith(RobolectricTestRunner::class)
class UiStoresTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun paidPaletteOnlyStaysChosenForWhales() {
        ThemeStore.init(ctx)
        // With nothing stored, the free palette "uv" applies.
        assertEquals("uv", ThemeStore.effectivePaletteId)
        // A non-whale can't select "gold": select returns false and the palette stays the same.
        assertFalse(ThemeStore.select("gold", isWhale = false))
        assertEquals("uv", ThemeStore.effectivePaletteId)
        assertTrue(ThemeStore.select("gold", isWhale = true))
        // Enforcing while still a whale keeps the paid palette.
        ThemeStore.enforce(isWhale = true)
        assertEquals("gold", ThemeStore.effectivePaletteId)
        // The tier ends: the next enforcement puts the free palette back, and stores it.
        ThemeStore.enforce(isWhale = false)
        assertEquals("uv", ThemeStore.effectivePaletteId)
        assertEquals("uv", ctx.getSharedPreferences("pyblock_theme", 0).getString("palette", null))
    }

    @Test
    fun unknownStoredPaletteDrawsTheFreeOne() {
        // A palette id that no palette matches is stored before init reads it.
        ctx.getSharedPreferences("pyblock_theme", 0).edit().putString("palette", "gone").commit()
        ThemeStore.init(ctx)
        assertEquals("uv", ThemeStore.effectivePaletteId)
    }

    @Test
    fun languageChoiceWinsOverTheDeviceAndClearsBackToIt() {
        val device = Locale.getDefault()
        // The device default is set to France for the test, and the finally block restores it even
        // when an assertion fails.
        Locale.setDefault(Locale.FRANCE)
        try { languageChoice() } finally { Locale.setDefault(device) }
    }

    private fun languageChoice() {
        LocaleStore.init(ctx)
        // With no stored choice, lang follows the device: Locale.FRANCE reads as "fr-fr",
        // lower-case with a hyphen.
        assertEquals("fr-fr", LocaleStore.lang.value)
        // "pt_BR" is stored as "pt-br": lower-case, with the underscore changed to a hyphen.
        LocaleStore.set(ctx, "pt_BR")
        assertEquals("pt-br", LocaleStore.lang.value)
        // locale() splits the tag back into language "pt" and country "BR".
        assertEquals("pt", LocaleStore.locale(LocaleStore.lang.value).language)
        assertEquals("BR", LocaleStore.locale(LocaleStore.lang.value).country)
        // An empty choice clears it: lang goes back to the device's "fr-fr" and the stored key is
        // removed.
        LocaleStore.set(ctx, "")
        assertEquals("fr-fr", LocaleStore.lang.value)
        assertFalse(ctx.getSharedPreferences("pyblock_locale", 0).contains("lang"))
    }
}
