package com.dalvitor.pyblock.ui.theme

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.Log
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.dalvitor.pyblock.R
import java.nio.ByteBuffer

/**
 * The mono typography exposed as Compose `FontFamily` for the `py*` widget
 * family, without disturbing the default theme typography used by screens.
 *
 * API 29+ builds a native typeface from one variable-font asset for every
 * weight; otherwise Compose loads the same asset with weight variation
 * settings.
 */
object PyMonoFont {
    // Initialized from a Context once; null -> Compose font fallback.
    @Volatile private var base: Typeface? = null
    /**
     * Built on the first family() call after base is set, then reused for every weight argument.
     */
    @Volatile private var weighted: FontFamily? = null

    /**
     * Nine weights: 100, 200, …, 900.
     */
    private val WEIGHTS = (100..900 step 100).toList()

    // Lazy so it is only built if actually used. Font(resId, …, variationSettings) is marked
    // experimental.
    @OptIn(ExperimentalTextApi::class)
    private val composeMono: FontFamily by lazy {
        FontFamily(
            WEIGHTS.map {
                Font(
                    resId = R.font.py_mono,
                    weight = FontWeight(it),
                    style = FontStyle.Normal,
                    variationSettings = FontVariation.Settings(FontVariation.weight(it)),
                )
            },
        )
    }

    /** Load the mono face. Call once before composition. */
    fun init(ctx: Context) {
        // Font.Builder and CustomFallbackBuilder need API 29. Below Q, base stays null and
        // family() returns composeMono.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && base == null) {
            try {
                base = build(ctx)
            } catch (t: Throwable) {
                Log.w("PyMonoFont", "mono typeface unavailable — using Compose fonts", t)
                base = null
            }
        }
    }

    /** The mono family at [weight] (single variable face; weight is carried on each composable). */
    fun family(weight: FontWeight): FontFamily {
        // The returned family holds all nine weights. Compose picks the face by the FontWeight
        // each composable requests.
        val b = base ?: return composeMono
        weighted?.let { return it }
        val fam = FontFamily(
            WEIGHTS.map { w ->
                NativeWeightFont(FontWeight(w), Typeface.create(b, w, false))
            },
        )
        weighted = fam
        return fam
    }

    // For raw drawing: the mono face at the mapped weight.
    fun nativeTypeface(heavy: Boolean): Typeface? =
        base?.let { Typeface.create(it, if (heavy) 700 else 400, false) }

    private fun build(ctx: Context): Typeface {
        val bytes = ctx.resources.openRawResource(R.font.py_mono).use { it.readBytes() }
        // The buffer is direct, as Font.Builder(ByteBuffer) requires. flip() sets position 0 and
        // limit to the size, so each duplicate sees the whole file.
        val buf = ByteBuffer.allocateDirect(bytes.size).apply {
            put(bytes)
            flip()
        }

        // One font per weight, each over its own view of the shared buffer.
        // setWeight declares the weight mapping; the wght variation makes the
        // glyphs actually match that weight.
        fun gf(weight: Int) = android.graphics.fonts.Font.Builder(buf.duplicate())
            .setWeight(weight)
            .setFontVariationSettings("'wght' $weight")
            .build()

        // Weight 100 seeds the builder and 200–900 are added. Each weight must be distinct, or
        // addFont rejects a duplicate style.
        val fam = android.graphics.fonts.FontFamily.Builder(gf(WEIGHTS.first()))
        for (w in WEIGHTS.drop(1)) {
            fam.addFont(gf(w))
        }

        // Rune faces as custom fallback before the system monospace font.
        val runesReg = android.graphics.fonts.Font.Builder(ctx.resources, R.font.py_runes_regular).setWeight(400).build()
        val runesHev = android.graphics.fonts.Font.Builder(ctx.resources, R.font.py_runes_heavy).setWeight(700).build()
        val runesFam = android.graphics.fonts.FontFamily.Builder(runesReg)
            .addFont(runesHev)
            .build()

        // Lookup order is mono weights, then rune faces, then system monospace.
        return Typeface.CustomFallbackBuilder(fam.build())
            .addCustomFallback(runesFam)
            .setSystemFallback("monospace")
            .build()
    }

    /**
     * Per-weight AndroidFont wrapper over a fixed Typeface.
     * No variation settings here — weight selection is done at the Typeface
     * level (Typeface.create(base, weight, false)).
     */
    private class NativeWeightFont(
        override val weight: FontWeight,
        val tf: Typeface,
    ) : AndroidFont(
        loadingStrategy = FontLoadingStrategy.Blocking,
        typefaceLoader = Loader,
        variationSettings = FontVariation.Settings(),
    ) {
        override val style: FontStyle = FontStyle.Normal

        /**
         * Only NativeWeightFont uses this loader, so the cast holds. Both paths return the
         * prebuilt typeface without loading anything.
         */
        object Loader : TypefaceLoader {
            override fun loadBlocking(
                context: Context,
                font: AndroidFont,
            ): Typeface = (font as NativeWeightFont).tf

            override suspend fun awaitLoad(
                context: Context,
                font: AndroidFont,
            ): Typeface = (font as NativeWeightFont).tf
        }
    }
}
