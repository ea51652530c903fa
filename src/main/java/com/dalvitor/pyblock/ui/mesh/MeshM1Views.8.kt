package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Person-style peer identity row : colored status dot, name + handle, the
 * optional single-line subtitle, an optional warning bullet, and a chevron.
 * Hairline bottom separator, no ripple, tap invokes [onClick].
 */
@Composable
private fun PersonRow(name: String, handle: String, color: Color, faint: Boolean,
                      subtitle: String, warn: Boolean, onClick: () -> Unit) {
    // Padding comes after the clickable modifier, so the vertical padding is tappable too. The
    // 48dp minimum keeps the touch target even when there is no subtitle.
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp)
        .clickableNoRipple { Haptics.tap(); onClick() }.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(10.dp))
        // Weight pushes the warning bullet and chevron to the right edge.
        Column(Modifier.weight(1f)) {
            MeshPeerName(name, handle, Sha.mono(12f, FontWeight.ExtraBold),
                if (faint) Sha.faint else Sha.fg)
            // An empty subtitle adds no line and no height.
            if (subtitle.isNotEmpty()) Text(subtitle, color = Sha.ppDim, maxLines = 1, style = Sha.mono(9f))
        }
        if (warn) {
            Text("•", color = Sha.warn, style = Sha.mono(14f, FontWeight.ExtraBold))
            Spacer(Modifier.width(8.dp))
        }
        Text("›", color = Sha.ppDim, style = Sha.mono(14f))
    }
    // This separator is a sibling of the Row, not a child, so it is outside the tap area and
    // depends on the caller's layout (such as a Column) to stack it below.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.line))
}
