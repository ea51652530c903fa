/*
 * Renders a single-line monospaced text input in the app's theme colours, with a placeholder while
 * the text is empty and with autocorrect and auto-capitalisation turned off.
 */
package com.dalvitor.pyblock.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType

/**
 * The field keeps no text of its own, so the caller must pass each onValueChange result back in as
 * value or typed characters disappear. The color parameter tints the text and cursor, while the
 * background, border and placeholder keep fixed theme colours.
 */
@Composable
fun RetroTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    color: Color = PyTheme.primary,
) {
    // The decorationBox draws the placeholder and then the inner field over it, so the cursor
    // still shows while the text is empty.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = PyType.mono(13f).copy(color = color),
        singleLine = true,
        cursorBrush = SolidColor(color),
        modifier = Modifier
            .fillMaxWidth()
            .background(PyTheme.primarySoft)
            .border(1.dp, PyTheme.primary.copy(alpha = 0.5f), RectangleShape)
            .padding(10.dp),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
        decorationBox = { inner ->
            if (value.isEmpty()) Text(placeholder, style = PyType.mono(13f), color = PyTheme.primaryDim)
            inner()
        },
    )
}
