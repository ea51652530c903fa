/*
 * Shows a centred column with the headline over the body. The blink alpha comes from an infinite
 * transition only while arcadeFx holds; otherwise it is a fixed 1f and the headline stays steady.
 * Only the headline reads that alpha.
 */
package com.dalvitor.pyblock.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import com.dalvitor.pyblock.ui.theme.arcadeFx
import com.dalvitor.pyblock.ui.theme.neonText

/** The arcade empty state: a blinking [headline] ("PRESS START") over a plain [body]. */
@Composable
fun PressStart(headline: String, body: String, modifier: Modifier = Modifier) {
    // With arcadeFx off, no transition is created, so there is no animation running at all.
    val blink = if (arcadeFx) {
        // Alpha falls from 1 to 0.25 over 650 ms and RepeatMode.Reverse brings it back, so one
        // full blink takes 1.3 s.
        rememberInfiniteTransition(label = "press").animateFloat(
            1f, 0.25f, infiniteRepeatable(tween(650), RepeatMode.Reverse), label = "blink",
        ).value
    } else 1f
    Column(
        modifier.fillMaxWidth().padding(vertical = 30.dp, horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Blink is set through graphicsLayer, so only drawing fades and the layout does not
        // change. The headline is uppercased and glows with neonText in the same yellow as its
        // colour.
        Text(
            headline.uppercase(),
            Modifier.graphicsLayer { alpha = blink },
            color = PyTheme.yellow,
            style = PyType.mono(16f, FontWeight.Bold).neonText(PyTheme.yellow),
            letterSpacing = 3.sp,
            textAlign = TextAlign.Center,
        )
        // The body keeps its own letter case and never blinks.
        Text(body, color = PyTheme.muted, style = PyType.caption, textAlign = TextAlign.Center)
    }
}
