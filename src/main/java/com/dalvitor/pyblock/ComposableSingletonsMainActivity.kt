/*
 * Builds the app's UI as nested lambdas: appContent refreshes entitlements once and wraps
 * themedRoot in LocalizedApp, themedRoot applies PyBlockTheme with the current palette id, and
 * rootContent stacks the scaffold, boot sweep and banner host.
 */
package com.dalvitor.pyblock

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.data.store.ThemeStore
import com.dalvitor.pyblock.ui.components.CrtBootSweep
import com.dalvitor.pyblock.ui.nav.RootScaffold
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaBannerHost
import com.dalvitor.pyblock.ui.theme.LocalizedApp
import com.dalvitor.pyblock.ui.theme.PyBlockTheme

object ComposableSingletonsMainActivity {
    /**
     * Sha.fit is rewritten on each recomposition, e.g. 360 dp gives 0.9 and 480 dp is capped at
     * 1.0.
     */
    internal val rootContent: @Composable () -> Unit = {
        val cfg = LocalConfiguration.current
        // Scale the UI down on narrow screens, never below 85 %.
        Sha.fit = (cfg.screenWidthDp / 400f).coerceIn(0.85f, 1.0f)
        Box(Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            RootScaffold()
            // The remembered flag keeps the sweep from reappearing while this Box stays composed.
            var booted by remember { mutableStateOf(false) }
            // The boot sweep stays on top until it reports that it has finished.
            if (!booted) CrtBootSweep { booted = true }
            // Composed last, so banners draw above the sweep and scaffold.
            ShaBannerHost()
        }
    }

    internal val themedRoot: @Composable () -> Unit = {
        PyBlockTheme(ThemeStore.effectivePaletteId, rootContent)
    }

    internal val appContent: @Composable () -> Unit = {
        LaunchedEffect(Unit) {
            // With a Unit key this runs once per composition, calling refresh before enforceTheme.
            EntitlementsStore.refresh()
            EntitlementsStore.enforceTheme()
        }
        LocalizedApp(themedRoot)
    }
}
