/*
 * Checks that the palette picked in ThemeStore reaches PyTheme inside PyBlockTheme and falls back
 * once enforce reports a non-whale tier. It also checks that the Haptics and Sfx switches stop
 * their output and stay off after a fresh init. Each outcome is read through Robolectric shadows
 * or through a colour captured from the composable.
 */
package com.dalvitor.pyblock.ui

import android.content.Context
import android.media.SoundPool
import android.os.Vibrator
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.store.ThemeStore
import com.dalvitor.pyblock.ui.theme.PyBlockTheme
import com.dalvitor.pyblock.ui.theme.PyTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowVibrator

/** The kit's rules: the chosen palette colours the theme, and the settings switches silence feedback. */
// Conscrypt off: installed, it stays the JVM's first crypto provider and changes what later
// plain-JVM tests get from Cipher.getInstance.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class UiKitRulesTest {
    @get:Rule val compose = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun themeDrawsTheChosenPaletteUntilTheTierIsGone() {
        ThemeStore.init(ctx)
        // Selecting with isWhale = true lets the gold palette be chosen; effectivePaletteId then
        // carries it into the theme.
        ThemeStore.select("gold", isWhale = true)
        var primary = Color.Unspecified
        // The composable copies PyTheme.primary into the local var on every recomposition, so the
        // assertions always read the latest colour.
        compose.setContent { PyBlockTheme(ThemeStore.effectivePaletteId) { primary = PyTheme.primary } }
        compose.runOnIdle { assertEquals(Color(0xFFFFC53D), primary) }
        // The tier answer comes back non-whale: the theme falls back to the free uv palette.
        compose.runOnIdle { ThemeStore.enforce(isWhale = false) }
        compose.runOnIdle { assertEquals(Color(0xFF7C5CFF), primary) }
    }

    @Test
    fun hapticsSwitchSilencesTheVibratorAndIsKept() {
        Haptics.init(ctx)
        val vibrator = shadowOf(ctx.getSystemService(Vibrator::class.java))
        Haptics.enabled = false
        // Resets the shadow state, so isVibrating reflects only the calls below.
        ShadowVibrator.reset()
        Haptics.tap(); Haptics.error()
        assertFalse(vibrator.isVibrating)
        // A second init reloads the switch, which must still be off; this shows the setting was
        // persisted.
        Haptics.init(ctx)
        assertFalse(Haptics.enabled)
        Haptics.enabled = true
        Haptics.tap()
        assertTrue(vibrator.isVibrating)
    }

    @Test
    fun soundSwitchSilencesTheEffectsAndIsKept() {
        Sfx.init(ctx)
        // Reads Sfx's private static pool field by reflection to reach its SoundPool shadow.
        val pool = shadowOf(Sfx::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(null) as SoundPool)
        Sfx.enabled = false
        Sfx.select(); Sfx.boot()
        assertFalse(pool.wasResourcePlayed(R.raw.sfx_select) || pool.wasResourcePlayed(R.raw.sfx_boot))
        // As with Haptics, a fresh init must keep the switch off.
        Sfx.init(ctx)
        assertFalse(Sfx.enabled)
        Sfx.enabled = true
        Sfx.select()
        assertTrue(pool.wasResourcePlayed(R.raw.sfx_select))
    }
}
