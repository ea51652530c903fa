package com.dalvitor.pyblock.ui.components

/** A text link under a dialog's body ("Paste from clipboard", "Scan a QR code"). */
data class CuiLink(val label: String, val onClick: () -> Unit)
