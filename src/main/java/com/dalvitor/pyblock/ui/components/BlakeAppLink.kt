/*
 * Draws a full-width framed row that, when tapped, gives haptic feedback and asks the system to
 * open BlakeApp.DOWNLOAD_URL with whatever app handles a view intent. The row shows a glyph, then
 * a title and hint, then a trailing arrow.
 */
package com.dalvitor.pyblock.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import com.dalvitor.pyblock.ui.theme.moduleFrame

/** Плитка «установить приложение Blake» → открывает DOWNLOAD_URL. */
@Composable
fun BlakeAppTile(modifier: Modifier = Modifier) {
    // Read during composition so the click lambda can still use the context later.
    val ctx = LocalContext.current
    Row(
        modifier
            .fillMaxWidth()
            .moduleFrame(PyTheme.primary.copy(alpha = 0.6f))
            .clickableNoRipple {
                // Fires before the launch, so the tap is felt even when nothing opens.
                Haptics.tap()
                // If no installed app handles the intent, the exception is swallowed and the tap
                // does nothing else.
                try {
                    // NEW_TASK lets the launch work even when this context is not an Activity.
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(BlakeApp.DOWNLOAD_URL))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (e: ActivityNotFoundException) { /* нет браузера — молча */ }
            }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("ᛒ", color = PyTheme.primary, style = PyType.mono(18f))
        Spacer(Modifier.width(10.dp))
        // Weight takes the leftover width, keeping the arrow pinned to the right edge.
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.blake_get_app), color = PyTheme.primary,
                letterSpacing = 1.sp, maxLines = 1, style = PyType.mono(14f))
            Text(stringResource(R.string.blake_get_app_hint), color = PyTheme.cyan.copy(alpha = 0.7f),
                maxLines = 2, style = PyType.mono(10f))
        }
        Text("▸", color = PyTheme.primary, style = PyType.mono(15f))
    }
}
