package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.dalvitor.pyblock.ui.sha.Sha

/** A screen's mono hero title line. */
@Composable
fun ShaScreenTitle(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    // Heading role so accessibility services can navigate by heading.
    Text(
        text,
        modifier.semantics { heading() },
        color = Sha.hero,
        style = Sha.mono(18f, FontWeight.ExtraBold),
        letterSpacing = 2.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
}
