/*
 * Shared Compose pieces for wallet dialogs and sheets: an outlined or filled button whose label
 * shrinks to fit on one line, a titled dialog card with a scrolling body, a key/value row, a
 * full-screen dialog padded by the system bar insets, and thin wrappers over the Sha section label
 * and command row. Colors, shapes and fonts come from Sha. Both sheetBox and FullScreenSheet wrap
 * their content in LocalizedApp inside the Dialog, so that content gets the app's localized theme
 * in the dialog's own window.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaSectionLabel
import com.dalvitor.pyblock.ui.theme.LocalizedApp

@Composable
fun sheetBtn(
    label: String, color: Color, mod: Modifier = Modifier,
    filled: Boolean = false, enabled: Boolean = true, onClick: () -> Unit
) {
    // Shrink the font (and drop the tracking) until the whole label fits the button
    // on a single line.
    val fg = if (enabled) color else Sha.ppDim
    // The measurer is remembered, so it survives recomposition and the fitting loop below reuses
    // it.
    val measurer = rememberTextMeasurer()
    val base = mod
        .fillMaxWidth()
        .height(44.dp)
        .then(if (filled && enabled) Modifier.background(fg, Sha.shape) else Modifier)
        .border(1.dp, fg, Sha.shape)
    // The click handler sits on the full 44dp box before the inner padding, so the whole button is
    // the tap target. When disabled, a tap is still taken but does nothing.
    BoxWithConstraints(
        modifier = base.clickableNoRipple { if (enabled) onClick() }
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        // This is the width in pixels left after the 6dp side padding, which is what the measured
        // label width is compared against.
        val availPx = constraints.maxWidth
        // Keyed on label and width, so the fitting loop runs again only when either one changes.
        val style = remember(label, availPx) {
            var size = 13f
            var letter = 1f
            var st = Sha.mono(size, FontWeight.ExtraBold).copy(letterSpacing = letter.sp)
            // The size drops by 0.5 each pass and stops once it reaches 7, even if the label is
            // still too wide. A label that fits at 10.5 takes five passes: 13, 12.5, 12, 11.5, 11,
            // 10.5. At the 7 floor, the single-line Text below clips whatever is left.
            while (size > 7f && measurer.measure(AnnotatedString(label), st, softWrap = false, maxLines = 1).size.width > availPx) {
                size -= 0.5f
                letter = if (size <= 11f) 0f else 0f   // tighten tracking first
                st = Sha.mono(size, FontWeight.ExtraBold).copy(letterSpacing = letter.sp)
            }
            st
        }
        // A filled button draws its text in the background color on top of the fg fill, while an
        // outlined one uses fg itself.
        Text(
            label,
            color = if (filled && enabled) Sha.bg else fg,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
            style = style
        )
    }
}

// Dialog card: title row with a close button, then the scrollable body.
@Composable
fun sheetBox(title: String, color: Color, onClose: () -> Unit, body: @Composable () -> Unit) {
    Dialog(onDismissRequest = onClose) {
        LocalizedApp {
            // Because the padding comes first, the 620dp cap applies to the area inside it. Taller
            // bodies then scroll within that cap instead of growing the card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Sha.bg, Sha.shape)
                    .border(1.dp, Sha.line, Sha.shape)
                    .padding(20.dp)
                    .heightIn(max = 620.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title,
                        Modifier.weight(1f),
                        color = color,
                        letterSpacing = 2.sp,
                        style = Sha.mono(15f, FontWeight.ExtraBold)
                    )
                    Spacer(Modifier.width(10.dp))
                    // Only this glyph fires a haptic before onClose. A back press or outside tap
                    // reaches onClose through onDismissRequest without one.
                    Text(
                        "\u2715",
                        Modifier.clickableNoRipple {
                            Haptics.tap()
                            onClose()
                        },
                        color = Sha.ppDim,
                        style = Sha.mono(18f, FontWeight.ExtraBold)
                    )
                }
                Spacer(Modifier.height(14.dp))
                body()
            }
        }
    }
}

// Key on the left in the dim color, value on the right in the given color.
@Composable
fun kv(k: String, v: String, color: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(k, color = Sha.ppDim, letterSpacing = 1.sp, style = Sha.mono(9f))
        Spacer(Modifier.weight(1f).width(10.dp))
        // The weighted spacer before this takes the leftover width, which pushes the value to the
        // right edge.
        Text(v, color = color, textAlign = TextAlign.End, style = Sha.mono(11f))
    }
}

@Composable
fun FullScreenSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Edge-to-edge: pad the content with the `systemBars` inset.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val density = androidx.compose.ui.platform.LocalDensity.current
    // With no keys, this runs once per composition lifetime. It walks the ContextWrapper chain to
    // find the Activity and reads its root insets, giving null when there is no Activity or the
    // insets are not yet available.
    val sbInset = remember {
        var c: android.content.Context? = ctx
        while (c != null) {
            if (c is android.app.Activity) {
                return@remember androidx.core.view.ViewCompat
                    .getRootWindowInsets(c.window.decorView)
                    ?.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            }
            c = (c as? android.content.ContextWrapper)?.baseContext
        }
        null
    }
    // Minimum 28dp so that even if the inset comes back at 0 the text is not off-screen.
    val sbPx = maxOf(sbInset?.top ?: 0, with(density) { 28.dp.roundToPx() })
    val topPadDp = with(density) { sbPx.toDp() }
    // Bottom padding so the content keeps room above the gesture/nav bar.
    val navPx = maxOf(sbInset?.bottom ?: 0, with(density) { 48.dp.roundToPx() })
    val bottomPadDp = with(density) { navPx.toDp() }

    // With platform width off the sheet spans the screen, and with decorFitsSystemWindows off it
    // draws under the bars. That is why the paddings computed above are applied by hand.
    Dialog(
        onDismissRequest = onDismiss,
        properties = androidx.compose.ui.window.DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        com.dalvitor.pyblock.ui.theme.LocalizedApp {
        Box(Modifier.fillMaxSize().background(Sha.bg)) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = topPadDp, bottom = bottomPadDp)
                    .imePadding()
            ) {
                content()
            }
        }
        }
    }
}

@Composable
fun sectionLabel(text: String, color: Color = Sha.ppDim) {
    ShaSectionLabel(text, color = color)
}

/** Action row drawn by ShaCommandRow; [color] is not used. */
@Composable
fun commandRow(
    glyph: String,
    name: String,
    sub: String = "",
    color: Color = Color.Unspecified,
    onClick: () -> Unit,
) { com.dalvitor.pyblock.ui.sha.ShaCommandRow(glyph, name, sub, onClick) }
