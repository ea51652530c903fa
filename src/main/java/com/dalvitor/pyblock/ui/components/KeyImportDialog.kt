package com.dalvitor.pyblock.ui.components

import com.dalvitor.pyblock.ui.screens.wallet.ImportKeyDialogContent

/**
 * The wallet's import-key dialog: paste or type a WIF key and import it as a new wallet.
 * [onImport] gets whether the imported key can sign once the user leaves the done view;
 * cancelling calls [onDismiss].
 *
 * State is remembered here and handed down, so the content reads and writes the same values across
 * recompositions.
 */
@androidx.compose.runtime.Composable
fun KeyImportDialog(onDismiss: () -> Unit, onImport: (Boolean) -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    val text = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val feedback = androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf<String?>(null)
    }
    // Address of the imported key, set once the import succeeded.
    val sameKey = androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf<String?>(null)
    }
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        // A WIF key always signs, so leaving the done view reports a spendable import.
        ImportKeyDialogContent({ if (sameKey.value != null) onImport(true) else onDismiss() },
            clipboard, context, sameKey, text, feedback)
    }
}
