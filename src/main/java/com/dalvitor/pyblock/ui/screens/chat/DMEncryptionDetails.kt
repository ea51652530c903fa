/*
 * Shows the cipher label through EncLine with the AES-256-GCM value beside it, then a faint
 * 8-point monospace voice-note line beneath it.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.theme.PyTheme

internal val encryptionDetails: @Composable () -> Unit = {
    // Cipher line and voice-note line of the DM encryption details.
    EncLine(stringResource(R.string.dmenc_cipher), "AES-256-GCM")
    Text(
        stringResource(R.string.dmenc_voice_sub),
        style = ChatStyle.mono(8f), color = PyTheme.faint,
    )
}
