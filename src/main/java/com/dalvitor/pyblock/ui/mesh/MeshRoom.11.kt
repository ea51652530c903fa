package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

// Seed for a peer's robot avatar: the sticker seed, else the peer's fingerprint, else the raw id.
@Composable
fun meshRobotSeed(sticker: Boolean, peerID: String): String = if (sticker) meshStickerSeed() else (Mesh.fingerprintOf(peerID)
    ?: peerID)

fun Modifier.meshBubble(mine: Boolean, plain: Boolean = false): Modifier = composed {
    val pp = Sha.pp
    // Plain bubbles drop the background and border, keeping only vertical spacing.
    if (plain) padding(vertical = 2.dp)
    else background(if (mine) pp.copy(alpha = 0.14f) else Sha.ink,
        RoundedCornerShape(12.dp)).border(1.dp,
        if (mine) pp.copy(alpha = 0.35f) else Sha.line,
        RoundedCornerShape(12.dp)).padding(horizontal = 11.dp, vertical = 8.dp)
}

@Composable
fun MeshPill(
    text: String?,
    count: Int = 0,
    filled: Boolean = false,
    color: Color = Sha.pp,
    compact: Boolean = false,
    label: String? = null,
    content: (@Composable (Color) -> Unit)? = null,
    onClick: () -> Unit = {},
) {
    val shape = RoundedCornerShape(50)
    // Remembered per onClick so the wrapped lambda keeps its identity across recompositions. The
    // haptic tap always fires before onClick.
    val tap = remember(onClick) { { Haptics.tap(); onClick() } }
    Row(Modifier.heightIn(min = if (compact) 26.dp else 30.dp)
        .then(if (filled) Modifier.background(color, shape) else Modifier.border(1.dp,
            color.copy(alpha = 0.55f), shape)).then(if (label != null) Modifier.clickableNoRipple(label,
        tap) else Modifier.clickableNoRipple(tap)).padding(horizontal = if (text == null) 9.dp else 11.dp),
        Arrangement.spacedBy(5.dp),
        Alignment.CenterVertically) {
        // A filled pill paints its background in color, so its text and content switch to Sha.bg
        // to stay readable.
        val fg = if (filled) Sha.bg else color
        content?.invoke(fg)
        text?.let {
            LineText(it, Sha.mono(if (compact) 9f else 10f, FontWeight.ExtraBold), fg)
        }
        // The badge shows only for a positive count. Zero or negative hides it.
        if (count > 0) {
            LineText(count.toString(), Sha.mono(8f, FontWeight.ExtraBold), Sha.bg,
                Modifier.background(Sha.warn, RoundedCornerShape(50)).padding(horizontal = 5.dp, vertical = 1.dp))
        }
    }
}

@Composable
fun MeshChannelRow(
    onNew: () -> Unit,
    pills: @Composable () -> Unit = {},
) {
    // Scrolls sideways so a long pill list is not squeezed.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        Arrangement.spacedBy(6.dp),
        Alignment.CenterVertically) {
        pills()
        // This pill has no text, so label is its only accessible name. It sits after the pills
        // inside the scroll and moves with them.
        MeshPill(null, label = stringResource(R.string.mesh_a11y_new),
            content = { tint -> LineText("+", Sha.mono(12f, FontWeight.ExtraBold), tint) },
            onClick = { onNew() })
    }
}
