/*
 * Shared Compose building blocks for the mesh screens: text wrappers, buttons, settings rows, chip
 * pickers, two dialog sheets, a full-screen dialog, Canvas glyphs and small formatting helpers.
 * Taps go through clickableNoRipple, and action taps call Haptics.tap() before the caller's
 * callback, while cancel and close taps skip it. MeshConfirm and MeshActionSheet both render
 * through the private SheetFrame, and each of their actions calls onClose before running its own
 * callback. Accessibility comes from semantics modifiers: roles, state descriptions, rows merged
 * into one node, and a heading. The plain helpers turn satoshi counts and epoch milliseconds into
 * display strings and read the mesh identity fingerprint.
 */
package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.chat.ChatComposerField
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaFit
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.ShaMark
import com.dalvitor.pyblock.ui.sha.ShaSwitch

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Arguments are passed to ShaLine by position, so this parameter list must stay in ShaLine's
 * order. fraction defaults to 0.8 here, while FitText defaults to 0.60.
 */
@Composable
internal fun LineText(
    text: String,
    style: TextStyle,
    color: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    align: TextAlign? = null,
    fraction: Float = 0.8f,
) = ShaLine(text, style, color, modifier, letterSpacing, align, fraction)

/**
 * Forwards to ShaFit by position, with the same ordering rule as LineText.
 */
@Composable
internal fun FitText(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier, fraction: Float = 0.60f) =
    ShaFit(text, style, color, modifier, fraction)


/** Solid or outlined action. */
@Composable
internal fun GButton(
    t: String, color: Color, modifier: Modifier = Modifier, filled: Boolean = false, onClick: () -> Unit,
) {
    // Filled buttons paint color as the background and draw text in Sha.bg. Outlined buttons draw
    // a 1dp border and use color for the text. The 48dp minimum height and the vertical padding
    // sit outside the click modifier in the chain, so the whole padded box is the tap target.
    LineText(
        t,
        Sha.mono(11f, FontWeight.ExtraBold),
        color = if (filled) Sha.bg else color,
        letterSpacing = 1.sp,
        align = TextAlign.Center,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(
                if (filled) Modifier.background(color, Sha.shape) else Modifier.border(1.dp, color, Sha.shape)
            )
            .semantics { role = Role.Button }
            .clickableNoRipple {
                // Haptic feedback fires before the caller's handler, so it still plays if onClick
                // throws or navigates away.
                Haptics.tap()
                onClick()
            }
            .padding(vertical = 14.dp),
    )
}

/** Text input with a sticker button; delegates to the chat composer field. */
@Composable
internal fun ComposerField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    onSticker: () -> Unit,
) = ChatComposerField(value, onValueChange, placeholder, modifier, onSticker)

/**
 * Settings row with optional leading content, title, subtitle and trailing content. The role
 * default is evaluated from onClick, so a clickable row reports Button unless the caller passes
 * another role. SetSwitchRow passes Role.Switch this way.
 */
@Composable
internal fun SetRow(
    title: String,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    color: Color = Sha.fg,
    onClick: (() -> Unit)? = null,
    role: Role? = if (onClick != null) Role.Button else null,
    stateDescription: String? = null,
    maxLines: Int = 2,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Rows keep a minimum height so a tappable row's hit area doesn't
    // collapse to bare text height.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .semantics(mergeDescendants = true) {
                // mergeDescendants makes TalkBack read the title, subtitle and trailing content as
                // one node. Null role or state leaves the merged node without those properties.
                if (role != null) this.role = role
                if (stateDescription != null) this.stateDescription = stateDescription
            }
            .then(if (onClick != null) Modifier.clickableNoRipple { Haptics.tap(); onClick() } else Modifier)
            .padding(vertical = 10.dp),
    ) {
        // The 12dp spacer exists only when leading content does, so a row without it starts flush
        // at the title.
        if (leading != null) {
            leading()
            Spacer(Modifier.width(12.dp))
        }
        // The text column takes the width left between leading and trailing.
        Column(Modifier.weight(1f)) {
            Text(title, color = color, style = Sha.mono(11f, FontWeight.ExtraBold), letterSpacing = 0.5.sp)
            // The subtitle is clipped with an ellipsis after maxLines lines, which is 2 by
            // default. The title has no such limit.
            if (subtitle != null) {
                Spacer(Modifier.height(3.dp))
                Text(
                    subtitle,
                    color = Sha.ppDim,
                    style = Sha.mono(9f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = maxLines,
                )
            }
        }
        if (trailing != null) {
            Spacer(Modifier.width(12.dp))
            trailing()
        }
    }
}

/** Set row exposing a Switch to TalkBack while the whole row stays one tap target. */
@Composable
internal fun SetSwitchRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean = true,
    maxLines: Int = 2,
    onToggle: () -> Unit,
) {
    // The state text comes from the on and off string resources, so TalkBack announces the
    // switch's value alongside Role.Switch.
    val state = stringResource(
        if (checked) R.string.shaset_on else R.string.shaset_off,
    )
    // When disabled, onClick becomes null, so the row is not clickable and onToggle can't fire.
    // The title dims to Sha.faint, and ShaSwitch gets enabled = false. The Switch role is still
    // reported.
    SetRow(
        title = title,
        subtitle = subtitle,
        color = if (enabled) Sha.fg else Sha.faint,
        onClick = if (enabled) onToggle else null,
        role = Role.Switch,
        stateDescription = state,
        maxLines = maxLines,
        trailing = { ShaSwitch(checked, enabled) },
    )
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun <T> SetChips(options: List<Pair<T, String>>, selected: T, onPick: (T) -> Unit) {
    // Chips wrap onto new lines as needed, with 8dp gaps in both directions.
    val pp = Sha.pp
    FlowRow(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for ((value, label) in options) {
            // Selection uses ==, so a selected value that matches no option highlights nothing,
            // and duplicate values highlight every match. Tapping the already-selected chip still
            // calls onPick.
            val on = value == selected
            Text(
                label,
                Modifier
                    .heightIn(min = 40.dp)
                    .then(
                        if (on) Modifier.background(pp, RoundedCornerShape(6.dp))
                        else Modifier.border(1.dp, Sha.line, RoundedCornerShape(6.dp))
                    )
                    // Radio semantics; the selected chip reports a check mark as its state.
                    .semantics { role = Role.RadioButton; stateDescription = if (on) "✓" else "" }
                    .clickableNoRipple { Haptics.tap(); onPick(value) }
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                color = if (on) Sha.bg else Sha.ppDim,
                maxLines = 1,
                style = Sha.mono(10f, FontWeight.ExtraBold),
            )
        }
    }
}

/** Confirmation sheet with one action and an optional cancel row. */
@Composable
internal fun MeshConfirm(
    title: String,
    message: String? = null,
    action: String,
    danger: Boolean = true,
    cancel: String? = stringResource(R.string.common_cancel),
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    // The title and action turn Sha.danger when danger is true. Otherwise the title uses Sha.hero
    // and the action border uses Sha.pp.
    SheetFrame(onClose) {
        Text(title, color = if (danger) Sha.danger else Sha.hero, style = Sha.mono(16f, FontWeight.ExtraBold), letterSpacing = 1.sp)
        if (message != null) {
            Spacer(Modifier.height(12.dp))
            Text(message, color = Sha.faint, style = Sha.mono(9f))
        }
        Spacer(Modifier.height(12.dp))
        val accent = if (danger) Sha.danger else Sha.pp
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .border(1.dp, accent, Sha.shape)
                .clickableNoRipple(action) {
                    // The sheet is closed first and then onConfirm runs, so the confirm handler
                    // sees the sheet already dismissed.
                    Haptics.tap()
                    onClose()
                    onConfirm()
                },
            contentAlignment = Alignment.Center,
        ) {
            LineText(action, Sha.mono(12f, FontWeight.ExtraBold), color = accent, letterSpacing = 1.sp)
        }
        // Cancel defaults to the common cancel string. Passing null removes the cancel row, which
        // leaves a dialog dismissal as the only way out without confirming.
        if (cancel != null) {
            Spacer(Modifier.height(12.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .clickableNoRipple(cancel) { onClose() },
                contentAlignment = Alignment.Center,
            ) {
                LineText(cancel, Sha.mono(11f, FontWeight.ExtraBold), color = Sha.ppDim)
            }
        }
    }
}

/** Action sheet in a dialog: optional header, one row per action, and a cancel row. */
@Composable
internal fun MeshActionSheet(
    actions: List<MeshAction>,
    title: String? = null,
    subtitle: String? = null,
    onClose: () -> Unit,
    extra: (@Composable () -> Unit)? = null,
) {
    // Sections stack in a fixed order: title, subtitle, extra content, actions, then cancel. Each
    // optional section adds its 8dp spacer only when present.
    SheetFrame(onClose) {
        if (title != null) {
            Text(title, color = Sha.hero, style = Sha.mono(15f, FontWeight.ExtraBold), letterSpacing = 1.sp)
            Spacer(Modifier.height(8.dp))
        }
        if (subtitle != null) {
            Text(subtitle, color = Sha.faint, style = Sha.mono(8f))
            Spacer(Modifier.height(8.dp))
        }
        if (extra != null) {
            extra()
            Spacer(Modifier.height(8.dp))
        }
        // Each action row closes the sheet before calling a.run(). Destructive actions draw in
        // Sha.danger.
        for (a in actions) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickableNoRipple(a.label) { Haptics.tap(); onClose(); a.run() }
                    .padding(vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(a.label, color = if (a.destructive) Sha.danger else Sha.fg, style = Sha.mono(12f, FontWeight.ExtraBold))
            }
            // A 1dp divider follows every action, including the last one.
            Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.line2))
        }
        Spacer(Modifier.height(8.dp))
        // Unlike MeshConfirm, this cancel row can't be turned off.
        val cancel = stringResource(R.string.common_cancel)
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .clickableNoRipple(cancel) { onClose() },
            contentAlignment = Alignment.Center,
        ) {
            LineText(cancel, Sha.mono(11f, FontWeight.ExtraBold), color = Sha.ppDim)
        }
    }
}

/**
 * Hosts sheet content in a platform-width Dialog, so tapping outside or pressing back calls
 * onClose. Width is capped at 520dp. Because padding comes before heightIn, the 620dp cap applies
 * to the scrolling content, and the framed box can reach 660dp with its 20dp padding on each side.
 */
@Composable
private fun SheetFrame(onClose: () -> Unit, content: @Composable () -> Unit) {
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier
                .fillMaxWidth()
                .widthIn(max = 520.dp)
                .background(Sha.bg, Sha.shape)
                .border(1.dp, Sha.line, Sha.shape)
                .padding(20.dp)
                .heightIn(max = 620.dp)
                .verticalScroll(rememberScrollState()),
        ) { content() }
    }
}

// ── Glyphs ─────────────────────────────────────────────────────────────────

@Composable
internal fun MeshCoinMark(size: Dp, color: Color) = ShaMark(color, size)

/** Nearby: a dot and two arcs, like a radar. */
@Composable
internal fun NearbyGlyph(color: Color, size: Dp) {
    // All sizes scale from the smaller canvas side s, so a non-square canvas draws in its top-left
    // s by s square. For example, with s = 24px the dot and stroke are 2.64px, and the arcs have
    // radii 6.24px and 10.56px around (12, 14.88).
    Canvas(Modifier.size(size)) {
        val s = this.size.minDimension
        val w = Stroke(width = s * 0.11f, cap = StrokeCap.Round)
        val cx = s / 2f
        val cy = s * 0.62f
        drawCircle(color, radius = s * 0.11f, center = Offset(cx, cy))
        // Angles run clockwise from three o'clock, so 215° to 325° spans the top and is centred on
        // 270°, straight up. The outer arc is drawn at 0.8 alpha.
        for ((i, frac) in listOf(0.26f, 0.44f).withIndex()) {
            val r = s * frac
            drawArc(
                color,
                startAngle = 215f,
                sweepAngle = 110f,
                useCenter = false,
                topLeft = Offset(cx - r, cy - r),
                size = androidx.compose.ui.geometry.Size(r * 2, r * 2),
                style = w,
                alpha = if (i == 0) 1f else 0.8f,
            )
        }
    }
}

/** Open lock: a rounded body and an open shackle arc above it. */
@Composable
internal fun OpenLockGlyph(color: Color, size: Dp) {
    Canvas(Modifier.size(size)) {
        val s = this.size.minDimension
        // The body spans 0.18s to 0.82s horizontally and 0.46s to 0.92s vertically.
        drawRoundRect(
            color = color,
            topLeft = Offset(s * 0.18f, s * 0.46f),
            size = androidx.compose.ui.geometry.Size(s * 0.64f, s * 0.46f),
            cornerRadius = CornerRadius(s * 0.08f),
        )
        // Shackle: an open arc, not a closed outline.
        drawArc(
            color = color,
            startAngle = 180f,
            sweepAngle = 150f,
            useCenter = false,
            topLeft = Offset(s * 0.30f, s * 0.10f),
            size = androidx.compose.ui.geometry.Size(s * 0.40f, s * 0.52f),
            style = Stroke(width = s * 0.11f, cap = StrokeCap.Round),
        )
    }
}

/**
 * Two round-capped strokes cross at the centre. Caps add half the 0.16s stroke to each end, so the
 * lines reach from 0.07s to 0.93s.
 */
@Composable
internal fun PlusGlyph(color: Color, size: Dp) {
    Canvas(Modifier.size(size)) {
        val s = this.size.minDimension
        val stroke = s * 0.16f
        drawLine(color, Offset(s / 2f, s * 0.15f), Offset(s / 2f, s * 0.85f), stroke, StrokeCap.Round)
        drawLine(color, Offset(s * 0.15f, s / 2f), Offset(s * 0.85f, s / 2f), stroke, StrokeCap.Round)
    }
}

/** Fingerprint of the mesh identity, or an empty string when it can't be read. */
internal fun meshStickerSeed(): String = runCatching {
    // runCatching catches any Throwable from the identity lookup or the fingerprint read, so
    // callers never see an exception.
    Mesh.identity().fingerprint
}.getOrDefault("")

internal const val COIN = "BTC"

/**
 * Formats a satoshi count as a BTC amount, using 1e8 satoshis per coin.
 */
internal fun btcShown(sats: Long): String {
    if (sats == 0L) return "0"
    // Locale.ROOT keeps '.' as the decimal separator, which the trimming below depends on.
    val s = String.format(Locale.ROOT, "%.8f", sats / 1e8)
    // Trailing zeros go first, then a bare dot. For example, 150000000 becomes "1.50000000" and
    // then "1.5", 1000000000 becomes "10." and then "10", and 10 becomes "0.0000001".
    return s.trimEnd('0').trimEnd('.')
}

/**
 * Full-screen dialog with a title bar and scrolling content. usePlatformDefaultWidth = false lets
 * the Box fill the whole window.
 */
@Composable
internal fun GDialog(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Sha.bg), contentAlignment = Alignment.TopStart) {
            // systemBarsPadding keeps content clear of the status and navigation bars. Scroll
            // comes before padding, so the 20dp inset scrolls along with the content, and children
            // are spaced 14dp apart.
            Column(
                Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The title takes weight(1f), which pushes the close glyph to the row's end and
                // lets ShaFit size the text to the remaining width.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FitText(
                        title,
                        Sha.mono(15f, FontWeight.ExtraBold).copy(letterSpacing = 2.sp),
                        Sha.hero,
                        Modifier
                            .weight(1f)
                            .semantics { heading() },
                    )
                    LineText(
                        "✕",
                        Sha.mono(22f),
                        color = Sha.ppDim,
                        modifier = Modifier
                            // Close glyph keeps at least a 48dp tap height.
                            .heightIn(min = 48.dp)
                            .clickableNoRipple(stringResource(R.string.sha_page_close), onClose)
                            .padding(8.dp),
                    )
                }
                content()
            }
        }
    }
}

@Composable
internal fun GNote(t: String, color: Color = Sha.faint) {
    Text(t, color = color, style = Sha.mono(9f))
}

/**
 * Renders 24-hour hours and minutes in the device's default time zone. For example, 0 ms shows
 * "00:00" when the zone is UTC. A new formatter is built on every call.
 */
internal fun localClock(epochMs: Long): String =
    Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
