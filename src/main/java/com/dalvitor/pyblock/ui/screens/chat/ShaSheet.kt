/*
 * Wraps ShaBottomSheet with a fixed header row and a scrolling body, so callers supply only a
 * title, an accent colour and column content. The accent colours both the title and the sheet's
 * handle. onClose serves as the dismiss request and as the ✕ button's action.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaBottomSheet
import com.dalvitor.pyblock.ui.sha.ShaLine

/** A titled bottom sheet: [title] in [color] with a "✕" that calls [onClose], then [content]. */
@Composable
fun ShaSheet(
    title: String,
    color: Color = Sha.hero,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Read here because stringResource is composable and can't be called inside the semantics
    // lambda.
    val closeA11y = stringResource(R.string.sha_page_close)
    // Dismissing by gesture and pressing ✕ both end in onClose; the caller must remove the sheet
    // from composition itself.
    ShaBottomSheet(onDismissRequest = onClose, containerColor = Sha.bg, handleColor = color) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title the row's free width and pushes ✕ to the end.
            ShaLine(title.uppercase(), Sha.mono(13f, FontWeight.ExtraBold), color, Modifier.weight(1f), letterSpacing = 1.5.sp)
            // A screen reader would otherwise read the bare glyph; the semantics give it the
            // localized close label and a button role.
            Text(
                "✕",
                Modifier.semantics { contentDescription = closeA11y; role = Role.Button }
                    .clickableNoRipple { Haptics.tap(); onClose() }
                    .padding(8.dp),
                color = Sha.ppDim,
                style = Sha.mono(16f),
            )
        }
        // Long content scrolls inside the sheet, and the bottom padding keeps the last item off
        // the edge.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}
