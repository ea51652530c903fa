/*
 * Wraps content in a Material 3 dark theme whose primary color comes from a palette picked by id.
 * The same palette is provided through LocalPalette, so PyTheme's primary, action and primarySoft
 * getters read the accent Material uses. Every Material text role is rebuilt on the bundled mono
 * family.
 */
package com.dalvitor.pyblock.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * The mode id is handed to PyPalettes.byId; only the palette's primary feeds the Material scheme.
 */
@Composable
fun PyBlockTheme(mode: String = "uv", content: @Composable () -> Unit) {
    // Dark scheme whose primary accent comes from the selected palette.
    val palette = PyPalettes.byId(mode)
    // Background, surface and onPrimary all use PyTheme.bg, so text on the accent is drawn in the
    // background color.
    val scheme = darkColorScheme(
        primary = palette.primary,
        onPrimary = PyTheme.bg,
        background = PyTheme.bg,
        onBackground = PyTheme.fg,
        surface = PyTheme.bg,
        onSurface = PyTheme.fg,
    )
    // The provider wraps MaterialTheme so both Material components and PyTheme getters inside
    // content see this palette.
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(colorScheme = scheme, typography = monoTypography(), content = content)
    }
}

/**
 * Moves every text role of the base Material Typography onto the bundled mono family,
 * keeping each role's size and weight.
 */
private fun monoTypography(): Typography {
    // The default Typography supplies the sizes and weights that each role keeps.
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.monoStyle(),
        displayMedium = base.displayMedium.monoStyle(),
        displaySmall = base.displaySmall.monoStyle(),
        headlineLarge = base.headlineLarge.monoStyle(),
        headlineMedium = base.headlineMedium.monoStyle(),
        headlineSmall = base.headlineSmall.monoStyle(),
        titleLarge = base.titleLarge.monoStyle(),
        titleMedium = base.titleMedium.monoStyle(),
        titleSmall = base.titleSmall.monoStyle(),
        bodyLarge = base.bodyLarge.monoStyle(),
        bodyMedium = base.bodyMedium.monoStyle(),
        bodySmall = base.bodySmall.monoStyle(),
        labelLarge = base.labelLarge.monoStyle(),
        labelMedium = base.labelMedium.monoStyle(),
        labelSmall = base.labelSmall.monoStyle(),
    )
}

/**
 * A role with no weight picks the Normal family, while its own fontWeight stays null.
 */
private fun TextStyle.monoStyle(): TextStyle =
    copy(fontFamily = PyMonoFont.family(fontWeight ?: FontWeight.Normal))
