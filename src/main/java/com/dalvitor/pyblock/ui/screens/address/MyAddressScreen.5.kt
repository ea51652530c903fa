package com.dalvitor.pyblock.ui.screens.address

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.shaCard

// Single-line text field with a placeholder shown while the value is empty.
@Composable
private fun Field(value: String, onValueChange: (String) -> Unit, placeholder: String, borderColor: androidx.compose.ui.graphics.Color) {
    val pp = Sha.pp
    BasicTextField(
        value = value, onValueChange = onValueChange,
        singleLine = true,
        textStyle = Sha.mono(11f).copy(color = Sha.fg),
        cursorBrush = SolidColor(pp),
        modifier = Modifier.fillMaxWidth().background(Sha.ink, Sha.shape)
            .border(1.dp, borderColor, Sha.shape)
            .padding(10.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder is drawn first so the input draws over it. It keys off the
                // passed value, so it hides as soon as onValueChange's result comes back
                // non-empty.
                if (value.isEmpty()) Text(placeholder, color = Sha.faint, style = Sha.mono(11f))
                // BasicTextField requires inner() to be called exactly once here, or the field
                // shows no editable text.
                inner()
            }
        },
    )
}

/**
 * A section header row with an optional trailing slot.
 */
@Composable
private fun SectionTitle(title: String, color: androidx.compose.ui.graphics.Color = Sha.ppDim, trailing: (@Composable () -> Unit)? = null) {
    androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) makes the title take all width left over, pushing any trailing content to the
        // row's right end.
        com.dalvitor.pyblock.ui.sha.ShaLine(
            title, style = Sha.mono(11f, FontWeight.ExtraBold), color = color,
            modifier = Modifier.weight(1f), letterSpacing = 2.sp, lineAlpha = 0.6f,
        )
        trailing?.invoke()
    }
}

/**
 * A full-width card that spaces its children 8.dp apart.
 */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().shaCard(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}
