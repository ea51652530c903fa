/*
 * Holds fixed composable lambdas as fields, each created once with the object: small marks, glyphs
 * that take their tint as a parameter, a chevron, a slot that draws nothing, and two centered
 * empty-list messages.
 */
package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.screens.chat.ShieldMark
import com.dalvitor.pyblock.ui.sha.Sha

internal object ComposableSingletonsMeshRoom {
    @JvmField
    val shieldMark: @Composable () -> Unit = @Composable {
        ShieldMark(20.dp)
    }

    @JvmField
    val coinMark: @Composable () -> Unit = @Composable {
        MeshCoinMark(size = 20.dp, color = Sha.ok)
    }

    @JvmField
    val roomEmpty: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.mesh_room_empty),
            style = Sha.mono(10f), color = Sha.faint, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
        )
    }

    // Intentionally draws nothing.
    @JvmField
    val emptySlot: @Composable () -> Unit = @Composable {
    }

    @JvmField
    val nearbyGlyph: @Composable (Color) -> Unit = @Composable { c ->
        NearbyGlyph(color = c, size = 12.dp)
    }

    @JvmField
    val privateEmpty: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.mesh_private_empty), style = Sha.mono(10f), color = Sha.faint,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
        )
    }

    @JvmField
    val plusGlyph: @Composable (Color) -> Unit = @Composable { c ->
        PlusGlyph(color = c, size = 11.dp)
    }

    @JvmField
    val roomChevron: @Composable () -> Unit = @Composable {
        // The chevron is drawn as a text character, not as an icon.
        LineText("›", Sha.mono(14f, FontWeight.ExtraBold), Sha.ppDim)
    }
}
