/*
 * Shows a full-screen sheet for one coin, described by a UtxoInfo. It holds an editable label, the
 * TXID with copy and explorer actions, cells for vout, age and address, and freeze and delete
 * buttons. Label edits and freeze toggles are written directly to CoinLabels, keyed by txid and
 * index. The sheet only reads the UtxoInfo it was given, so a new frozen state or stored label
 * shows only after the caller supplies a fresh one. A local toast string drives a popup, and a
 * LaunchedEffect clears that string after a delay.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlinx.coroutines.launch

/**
 * onDelete is passed straight to the Delete button and onClose only to FullScreenSheet; neither is
 * invoked anywhere else in this body.
 */
@Composable
private fun CoinDetailSheet(
    u: UtxoInfo,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current
    val coroutineScope = rememberCoroutineScope()
    // Keyed on u.key so the field resets when the sheet shows a different coin, but keeps the
    // user's edits across recompositions for the same coin.
    var label by remember(u.key) { mutableStateOf(u.label) }
    var toast by remember { mutableStateOf<String?>(null) }
    // The button label follows u.frozen. It changes only when the caller passes an updated u after
    // toggleFrozen.
    val frozen = u.frozen
    FullScreenSheet(onClose) {
        Text(
            text = "Label",
            color = PyTheme.fg2,
            fontSize = 9.sp,
            fontFamily = PyTheme.mono,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        // Each keystroke updates the local state and also persists to CoinLabels, so there is no
        // separate save step. u.label is not changed by this, so the Delete condition below still
        // reads the label the sheet was opened with.
        PyInputField(
            value = label,
            onValueChange = { l ->
                label = l
                com.dalvitor.pyblock.ui.labels.CoinLabels.set(ctx, u.txid, u.index, l)
            },
            placeholder = "e.g. from exchange Y",
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = "TXID",
            color = PyTheme.fg2,
            fontSize = 9.sp,
            fontFamily = PyTheme.mono,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        // This state has no key, so the expanded or collapsed choice carries over if the sheet
        // switches to another u. Tapping the field toggles it.
        val txidLong = remember { mutableStateOf(false) }
        // The collapsed form keeps the first 16 and the last 8 characters. A 64-character txid
        // therefore shows 16 characters, an ellipsis, then 8. For a txid shorter than 24
        // characters the two parts overlap.
        Text(
            text = if (txidLong.value) u.txid else u.txid.take(16) + "…" + u.txid.takeLast(8),
            color = PyTheme.fg0,
            fontSize = 11.sp,
            fontFamily = PyTheme.mono,
            maxLines = if (txidLong.value) 2 else 1,
            modifier = Modifier
                .fillMaxWidth()
                .pressFx()
                .clickable { txidLong.value = !txidLong.value }
                .background(PyTheme.bg2)
                .border(1.dp, PyTheme.line1)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        )
        Spacer(Modifier.height(8.dp))
        // Setting toast makes the popup at the end of the sheet show the text, and the
        // LaunchedEffect there clears it.
        PyButton(text = "Copy TXID", onClick = { clipboard.setText(AnnotatedString(u.txid)); toast = "TXID copied" }, align = PyAlign.Center)
        Spacer(Modifier.height(4.dp))
        PyButton(text = "View on block explorer", kind = PyButtonKind.Ghost, onClick = {
            coroutineScope.launch {
                // If reading API_URL throws, the fallback URL is used so the link can still be
                // built.
                val url = try { com.dalvitor.pyblock.util.BuildConfig.API_URL.toString() } catch (_: Exception) { "https://api.explorer.example/" }
                val clean = url.trimEnd('/')
                val host = clean.replace(Regex("^https?://"), "").replace(Regex("/api$"), "").replace(Regex("/$"), "")
                // The link is built as the tx path on that host, with the full txid appended.
                uriHandler.openUri("https://${host}/tx/${u.txid}")
            }
        }, align = PyAlign.Center)
        Spacer(Modifier.height(8.dp))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each cell gets equal weight, so the three cells share the row width evenly however
            // long the address is.
            MetaCell("VOUT", u.index.toString(), Modifier.weight(1f))
            MetaCell("AGE", u.ago, Modifier.weight(1f))
            MetaCell("ADDRESS", u.address, Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PyButton(
                text = if (frozen) "Unfreeze" else "Freeze",
                kind = PyButtonKind.Secondary,
                onClick = { com.dalvitor.pyblock.ui.labels.CoinLabels.toggleFrozen(ctx, u.txid, u.index) },
                modifier = Modifier.weight(1f))
            // Delete is offered only for labelled coins that are not frozen. The empty Box keeps
            // Freeze at half width.
            if (u.label.isNotEmpty() && !frozen) {
                PyButton(text = "Delete", kind = PyButtonKind.Danger, onClick = onDelete, align = PyAlign.Center, modifier = Modifier.weight(1f))
            } else { Box(Modifier.weight(1f)) }
        }
        Spacer(Modifier.height(10.dp))

        Text(
            text = "At the moment it's handy for aiming a powerful fission with `consolidate · Nsat`.",
            color = PyTheme.fg2,
            fontSize = 11.sp,
            fontFamily = PyTheme.mono,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        // Copied toast, shown in a popup over the sheet so it doesn't
        // shift the layout. Auto-clears after 1.5s.
        androidx.compose.ui.window.Popup(onDismissRequest = {}, alignment = androidx.compose.ui.Alignment.BottomCenter) {
            // The popup is always composed. PyToast's visible flag controls whether it shows, and
            // an empty string is passed while toast is null.
            PyToast(text = toast.orEmpty(), visible = toast != null)
        }
        // Keyed on toast, so copying again while the same text is still showing does not restart
        // the 1.5s timer.
        LaunchedEffect(toast) {
            // Setting toast to null changes the effect's key. That cancels this run and starts a
            // new one, which does nothing because toast is null.
            if (toast != null) {
                kotlinx.coroutines.delay(1500)
                toast = null
            }
        }
    }
}
