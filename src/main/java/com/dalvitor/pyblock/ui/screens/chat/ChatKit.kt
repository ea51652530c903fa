package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.DeliveryMark
import com.dalvitor.pyblock.data.nostr.SendStatus
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.stickers.RobotSpec
import com.dalvitor.pyblock.ui.stickers.drawRobot
import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.theme.PyTheme

/** identicon robot. Same seed -> same robot on every phone. */
@Composable
fun ChatRobot(seed: String, size: Dp = 30.dp, modifier: Modifier = Modifier) {
    // The spec is rebuilt only when the seed changes, not on every recomposition.
    val spec = remember(seed) { RobotSpec.of(seed) }
    val primary = PyTheme.primary
    Canvas(
        modifier
            .size(size)
            .background(primary.copy(alpha = 0.08f), PyBox)
            .border(1.dp, primary.copy(alpha = 0.35f), PyBox),
    ) { drawRobot(spec, Offset.Zero, this.size.width) }
}

/**
 * forces one line: the text never wraps, whatever does not fit is clipped.
 */
@Composable
fun OneLine(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier, letterSpacing: TextUnit = TextUnit.Unspecified, align: TextAlign? = null) {
    // softWrap = false with maxLines = 1 keeps overlong text on one line, where it is cut off
    // instead of wrapping.
    Text(text, modifier, color = color, letterSpacing = letterSpacing, textAlign = align, softWrap = false, maxLines = 1, style = style)
}

/**
 * Message box: a BasicTextField framed by a single 1dp line, no fill. The cursor is
 * drawn in the primary colour. Up to six lines; empty shows the placeholder.
 */
@Composable
fun ChatComposerField(value: String,
                      onValueChange: (String) -> Unit,
                      placeholder: String,
                      modifier: Modifier = Modifier,
                      /** when set, a STK emoji button is drawn inside the field, pinned bottom-right. */
                      onStk: (() -> Unit)? = null) {
    Box(modifier
        .border(1.dp, PyTheme.line2, PyBox)) {  // neutral bordered field, no fill
        val fieldStyle = ChatStyle.mono(12f).copy(color = PyTheme.fg)
        // The 38dp end padding is 2dp wider than the 36dp button, so typed text never runs under
        // the icon.
        val tailEnd = if (onStk != null) 38.dp else 10.dp   // reserve the STK button's footprint
        BasicTextField(value, onValueChange,
            Modifier.fillMaxWidth().padding(start = 10.dp, top = 10.dp, end = tailEnd, bottom = 10.dp),
            textStyle = fieldStyle, maxLines = 6, cursorBrush = SolidColor(PyTheme.primary),
            decorationBox = { inner ->
                if (value.isEmpty()) OneLine(placeholder, ChatStyle.mono(12f), PyTheme.faint)
                inner()
            })
        if (onStk != null) {   // emoji button (labelled STK for a11y) at the field's bottom-right
            Box(Modifier
                .align(Alignment.BottomEnd)
                .size(36.dp, 38.dp)
                .clickableNoRipple(stringResource(R.string.stk_button)) { Haptics.tap(); onStk() },
                contentAlignment = Alignment.Center) {
                // No content description, because the enclosing clickable already carries the STK
                // label. A second one would be announced twice.
                Icon(Icons.Outlined.EmojiEmotions, null, Modifier.size(20.dp), tint = PyTheme.primaryDim)
            }
        }
    }
}

/**
 * '+' compose button: a plain cell with a 1dp line and a thick '+', or '…' while busy.
 */
@Composable
fun ComposerPlus(busy: Boolean, label: String, onClick: () -> Unit) {
    Box(Modifier.size(38.dp, 40.dp).border(1.dp, PyTheme.line2, PyBox)
        .clickableNoRipple(label, onClick), Alignment.Center) {
        // onClick stays active while busy; only the glyph changes.
        Text(if (busy) "…" else "+", color = PyTheme.primary, style = ChatStyle.mono(22f, FontWeight.Black))
    }
}

/**
 * SEND button: a cell filled with the primary colour (dark text) when ready, or a faint
 * outline when not ready, in which case clicks are ignored.
 */
@Composable
fun ComposerSend(label: String, ready: Boolean, onClick: () -> Unit) {
    val sendStyle = ChatStyle.mono(11f, FontWeight.ExtraBold)
    val sendColor = if (ready) PyTheme.bg else PyTheme.faint
    // The ready state is a filled cell and the not-ready state is outline only. The two are never
    // combined.
    val sendBase = if (ready) Modifier.background(PyTheme.primary, PyBox)
                   else Modifier.border(1.dp, PyTheme.line2, PyBox)
    OneLine(label, sendStyle, sendColor,
        sendBase.clickableNoRipple { if (ready) onClick() }
            .padding(horizontal = 14.dp, vertical = 11.dp))
}

/** faint "── DATE ──" rule between day groups, the label spaced 2sp. */
@Composable
fun DaySeparator(label: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Equal weights on both rules keep the label centred whatever its width.
        Box(Modifier.weight(1f).height(1.dp).background(PyTheme.line))
        OneLine(label, ChatStyle.mono(7f, FontWeight.ExtraBold), PyTheme.faint,
            Modifier.padding(horizontal = 8.dp), letterSpacing = 2.sp)
        Box(Modifier.weight(1f).height(1.dp).background(PyTheme.line))
    }
}

/** The slim stamp footer: time + inline delivery mark (own msgs). */
@Composable
fun Stamp(time: Long, mine: Boolean, status: SendStatus?, readMarksOn: Boolean = false, edited: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (edited) {
            OneLine(stringResource(R.string.chat_edited), ChatStyle.mono(7f), PyTheme.faint)
            Spacer(Modifier.width(4.dp))
        }
        OneLine(ChatStyle.timeOnly(time), ChatStyle.mono(7f), PyTheme.faint)
        // Delivery marks are drawn only on the user's own messages. Others show just the time.
        if (mine) {
            Spacer(Modifier.width(4.dp))
            // Any status other than SENDING or FAILED, including null, falls through to a check
            // mark. Whether it doubles depends only on readMarksOn.
            when (status) {
                SendStatus.SENDING -> OneLine("◌", ChatStyle.mono(8f), PyTheme.faint)
                SendStatus.FAILED -> OneLine("!", ChatStyle.mono(9f, FontWeight.ExtraBold), PyTheme.danger)
                else -> {
                    val seen = readMarksOn
                    OneLine(if (seen) "✓✓" else "✓", ChatStyle.mono(8f),
                        if (seen) PyTheme.primary else PyTheme.faint)
                }
            }
        }
    }
}

/** a DM's stamp footer. Same shape as the channel [Stamp], driven by a
 *  [DeliveryMark] instead of SendStatus. [DeliveryMark.MESH] shows a dim
 *  "✓ sent nearby" with its own accessibility description. */
@Composable
fun DmStamp(time: Long, mine: Boolean, mark: DeliveryMark, readMarksOn: Boolean = false, edited: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (edited) {
            OneLine(stringResource(R.string.chat_edited), ChatStyle.mono(7f), PyTheme.faint)
            Spacer(Modifier.width(4.dp))
        }
        OneLine(ChatStyle.timeOnly(time), ChatStyle.mono(7f), PyTheme.faint)
        // Branch order matters. SENDING, FAILED and RESENT are tested before readMarksOn, so read
        // marks never hide them. SENT and MESH come after, so with read marks on they show the
        // primary "✓✓" instead. Any other mark draws nothing after the time.
        if (mine) when {
            mark == DeliveryMark.SENDING -> {
                // Each branch adds its own spacer, so no gap trails the time when no mark is
                // drawn.
                Spacer(Modifier.width(4.dp))
                OneLine("◌", ChatStyle.mono(8f), PyTheme.faint)
            }
            mark == DeliveryMark.FAILED -> {
                Spacer(Modifier.width(4.dp))
                OneLine("!", ChatStyle.mono(9f, FontWeight.ExtraBold), PyTheme.danger)
            }
            // a resent message carries only this tiny dim word, no tick glyph.
            mark == DeliveryMark.RESENT -> {
                Spacer(Modifier.width(4.dp))
                OneLine(stringResource(R.string.dmfs_resent), ChatStyle.mono(7f), PyTheme.faint)
            }
            // with read marks on: double check in the primary colour.
            readMarksOn -> {
                Spacer(Modifier.width(4.dp))
                OneLine("✓✓", ChatStyle.mono(8f), PyTheme.primary)
            }
            mark == DeliveryMark.SENT -> {
                Spacer(Modifier.width(4.dp))
                OneLine("✓", ChatStyle.mono(8f), PyTheme.faint)
            }
            mark == DeliveryMark.MESH -> {
                // stringResource is composable and cannot be called inside the semantics lambda,
                // so the label is read here first.
                val sentNearbyLabel = stringResource(R.string.m5_sent_nearby_a11y)   // resolved in Compose scope
                Spacer(Modifier.width(4.dp))
                // The check and the word merge into one node, so a screen reader speaks only the
                // single description instead of both glyphs.
                Row(   // announced as one node with the a11y label
                    Modifier.semantics(mergeDescendants = true) { contentDescription = sentNearbyLabel },
                    verticalAlignment = Alignment.CenterVertically) {
                    OneLine("✓", ChatStyle.mono(8f), PyTheme.faint)      // one faint check
                    Spacer(Modifier.width(3.dp))
                    OneLine(stringResource(R.string.m5_sent_nearby), ChatStyle.mono(7f), PyTheme.faint)
                }
            }
        }
    }
}

/** a [Dialog] that re-provides the host's LocalContext and LocalConfiguration
 *  to its content, so a dialog resolves like its parent screen. */
@Composable
fun ChatDialog(onDismissRequest: () -> Unit, properties: DialogProperties = DialogProperties(), content: @Composable () -> Unit) {
    // Read before Dialog because the dialog's content composes in a separate window. Capturing
    // here hands that content the host's values.
    val ctx = LocalContext.current
    val cfg = LocalConfiguration.current
    Dialog(onDismissRequest, properties) {
        CompositionLocalProvider(
            LocalContext provides ctx,
            LocalConfiguration provides cfg,
            content = content)
    }
}

/** the composer "+" attach picker. Lists the attach items as a vertical stack;
 *  [pick] receives the chosen item's id. */
@Composable
fun ChatAttachSheet(items: List<ChatAttachItem>, onDismiss: () -> Unit, pick: (String) -> Unit) {
    ChatDialog(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().background(PyTheme.bg, PyBox)
            .border(1.dp, PyTheme.line2, PyBox).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OneLine(stringResource(R.string.chatx_attach), ChatStyle.mono(15f, FontWeight.ExtraBold), PyTheme.fg,
                    Modifier.weight(1f), letterSpacing = 2.sp)
                OneLine("✕", ChatStyle.mono(22f), PyTheme.primaryDim,
                    Modifier.clickableNoRipple(stringResource(R.string.chatx_close), onDismiss).padding(horizontal = 10.dp, vertical = 6.dp))
            }
            for (it in items) {
                // The title doubles as the row's click label for accessibility.
                val desc = it.title
                Row(
                    Modifier
                        .fillMaxWidth()
                        .border(1.dp, it.tint.copy(alpha = 0.55f), PyBox)
                        .clickableNoRipple(desc) { Haptics.tap(); pick(it.id) }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Null description because the row's click label already names the item.
                    Icon(it.icon, null, Modifier.size(22.dp), tint = it.tint)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        OneLine(it.title, ChatStyle.mono(11f, FontWeight.ExtraBold), it.tint,
                            letterSpacing = 1.sp)
                        Spacer(Modifier.height(3.dp))
                        // Unlike the title, the detail uses plain Text, so it may wrap onto
                        // several lines.
                        Text(it.detail, color = PyTheme.primaryDim, style = ChatStyle.mono(8f))
                    }
                    Spacer(Modifier.width(4.dp))
                    OneLine("›", ChatStyle.mono(16f, FontWeight.ExtraBold), it.tint)
                }
            }
        }
    }
}
