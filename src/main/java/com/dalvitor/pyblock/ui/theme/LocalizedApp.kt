package com.dalvitor.pyblock.ui.theme

import android.content.res.Configuration
import android.view.ContextThemeWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.CompositionLocalProvider
import com.dalvitor.pyblock.data.store.LocaleStore

/**
 * Wraps the app content so Compose reads string resources in the user's
 * chosen language. It provides a reactive LocalContext + LocalConfiguration
 * so any composable that calls stringResource() or
 * LocalConfiguration.current gets the right values.
 */
@Composable
fun LocalizedApp(
    content: @Composable () -> Unit,
) {
    // Collected as state so that changing the stored language recomposes and rebuilds the
    // localized context below.
    val lang by LocaleStore.lang.collectAsState()
    val base = LocalContext.current
    // Keyed on lang and base. Copying base's configuration keeps density, night mode and so on,
    // and changes only the locale.
    val localeCtx = remember(lang, base) {
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(LocaleStore.locale(lang))
        // applyOverrideConfiguration must run before this wrapper's resources are first read, so
        // it is called right after construction.
        ContextThemeWrapper(base, 0).apply {
            applyOverrideConfiguration(configuration)
        }
    }
    // Configuration comes from the wrapper, so LocalConfiguration matches the resources that
    // stringResource reads.
    CompositionLocalProvider(
        LocalContext provides localeCtx,
        LocalConfiguration provides localeCtx.resources.configuration,
    ) {
        content()
    }
}
