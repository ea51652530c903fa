/*
 * Shared Compose building blocks for pages drawn in the Sha palette: a header with a close glyph,
 * a full-screen scrolling scaffold, link rows, key/value rows and note lines. ShaPage places
 * ShaPageHeader above the caller's content and passes onBack through unchanged, so close behaviour
 * is decided in one place. All text styles come from Sha.mono at fixed sizes. Taps on the header
 * close and on link rows call Haptics.tap() before running their action.
 */
package com.dalvitor.pyblock.ui.sha

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple

/** Page header: upper-case title on the left and a dim "✕" close on the right. The
 *  close fires [onBack], or the system back dispatcher when [onBack] is null. It
 *  carries a button role and a localized content description. */
@Composable
fun ShaPageHeader(title: String, modifier: Modifier = Modifier, onBack: (() -> Unit)? = null) {
    // Read during composition. It is null when no owner is provided, and then the fallback close
    // does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // A non-null onBack fully replaces dispatcher handling. With null, the close runs whatever
    // back callbacks are registered on the dispatcher.
    val back: () -> Unit = onBack ?: { backDispatcher?.onBackPressed() }
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics lambda.
    val closeA11y = stringResource(R.string.sha_page_close)
    Row(
        modifier.fillMaxWidth().padding(bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the title all the width left after the spacer and the close glyph, so
        // the close stays pinned at the right end.
        ShaLine(
            title.uppercase(), Sha.mono(18f, FontWeight.Black), Sha.hero,
            Modifier.weight(1f), letterSpacing = 2.sp,
        )
        Spacer(Modifier.width(10.dp))
        // The 4.dp padding comes after clickableNoRipple in the chain, so it enlarges the tappable
        // area around the glyph.
        Text(
            "✕",
            modifier = Modifier.semantics {
                contentDescription = closeA11y
                role = Role.Button
            }.clickableNoRipple { Haptics.tap(); back() }.padding(4.dp),
            color = Sha.ppDim,
            style = Sha.mono(18f),
        )
    }
}

/** Shared page scaffold: the header with a "✕" close that delegates to [onBack],
 *  then a vertically scrollable body. */
@Composable
fun ShaPage(title: String, onBack: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Sha.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // verticalScroll comes before padding, so the 20.dp inset scrolls with the content rather
        // than framing the viewport.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null onBack here falls back to the system back dispatcher inside the header.
            ShaPageHeader(title, onBack = onBack)
            content()
            // Trailing 40.dp space keeps the last item off the bottom edge when scrolled to the
            // end.
            Spacer(Modifier.height(40.dp))
        }
    }
}

/** Tappable link row: mono label, optional dim sub-line, "›" caret, hairline beneath,
 *  whole row click-targetable. */
@Composable
fun ShaLinkRow(glyph: String, label: String, sub: String? = null, color: Color = Color.Unspecified, onClick: () -> Unit) {
    val pp = Sha.pp
    // The click sits on the outer Column, so the vertical padding and the hairline are part of the
    // tap target too.
    Column(Modifier.fillMaxWidth().clickableNoRipple { Haptics.tap(); onClick() }) {
        Row(
            Modifier.fillMaxWidth()
                .padding(vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Color.Unspecified means no override: the glyph uses the passed color only when one
            // is given, otherwise Sha.pp. The label stays Sha.fg either way. The fixed 26.dp width
            // lines up labels across stacked rows.
            Text(glyph, color = if (color != Color.Unspecified) color else pp, style = Sha.mono(13f, FontWeight.Bold), modifier = Modifier.width(26.dp))
            Column(Modifier.weight(1f)) {
                ShaLine(label, Sha.mono(12f, FontWeight.Bold), Sha.fg)
                // When sub is null, no sub-line is composed at all, so the row is shorter.
                if (sub != null) Text(sub, color = Sha.faint, style = Sha.mono(8f))
            }
            Text("›", color = Sha.faint, style = Sha.mono(14f))
        }
        // A 1.dp filled box serves as the divider under each row.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.line))
    }
}

/** A mono key/value row — dim key left, value right. */
@Composable
fun ShaKv(k: String, v: String, color: Color = Sha.fg) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        // The key takes weight(1f), so the value is sized to its own content at the right and the
        // key gets the remaining width.
        ShaLine(k, Sha.mono(9f), Sha.ppDim, Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        ShaLine(v, Sha.mono(10f, FontWeight.Bold), color)
    }
}

/** A dim mono note line. */
@Composable
fun ShaNote(text: String, color: Color = Sha.faint, modifier: Modifier = Modifier) {
    // Callers may override only the color and modifier; the 9f size is fixed.
    Text(text, color = color, style = Sha.mono(9f), modifier = modifier)
}
