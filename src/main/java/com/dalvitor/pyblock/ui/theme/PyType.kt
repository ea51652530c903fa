package com.dalvitor.pyblock.ui.theme

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

/**
 * The type ramp. Sizes are in sp so the system font scale applies. Every style uses the
 * bundled mono family; numeric styles turn on tabular figures ("tnum").
 */
object PyType {
    /** Multiplier applied to every size in the ramp. */
    const val scale: Float = 1f

    /**
     * mono and ui build identical styles through base.
     */
    fun mono(size: Float, weight: FontWeight = FontWeight.Normal): TextStyle =
        base(size, weight)

    fun ui(size: Float, weight: FontWeight = FontWeight.Normal): TextStyle =
        base(size, weight)

    /**
     * Tabular figures give every digit the same advance, so changing numbers don't shift sideways;
     * the default weight is SemiBold, unlike mono and ui.
     */
    fun num(size: Float, weight: FontWeight = FontWeight.SemiBold): TextStyle =
        base(size, weight, features = "tnum")

    /**
     * Sizes multiply by scale before conversion, so micro is 10.5f × 1f = 10.5sp. Turning off font
     * padding and trimming both ends keeps text boxes tight to the glyphs.
     */
    private fun base(size: Float, weight: FontWeight, features: String? = null) = TextStyle(
        fontFamily = PyMonoFont.family(weight),
        fontWeight = weight,
        fontSize = (size * scale).sp,
        fontFeatureSettings = features,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.Both,
        ),
    )

    val title: TextStyle = ui(size = 30f, weight = FontWeight.Bold)
    val header: TextStyle = ui(size = 19f, weight = FontWeight.SemiBold)
    val hero: TextStyle = num(size = 38f, weight = FontWeight.SemiBold)
    val screen: TextStyle = ui(size = 20f, weight = FontWeight.SemiBold)      // screen titles
    val value: TextStyle = num(size = 15f, weight = FontWeight.SemiBold)
    val row: TextStyle = ui(size = 14f, weight = FontWeight.Medium)
    val caption: TextStyle = ui(size = 12f, weight = FontWeight.Medium)
    val micro: TextStyle = ui(size = 10.5f, weight = FontWeight.Normal)

    /** The bundled default family at normal weight. */
    val family: FontFamily get() = PyMonoFont.family(FontWeight.Normal)
}
