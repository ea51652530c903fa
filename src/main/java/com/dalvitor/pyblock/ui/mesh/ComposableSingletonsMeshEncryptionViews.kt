/*
 * Keeps one composable lambda, created once with the object, that draws the encryption section
 * from top to bottom: two MeshKV label-value rows, the full protocol name, and then two small
 * monospace notes.
 */
package com.dalvitor.pyblock.ui.mesh

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Encryption section of the mesh views: the Noise handshake and cipher suite, forward secrecy,
 * and the relay note.
 */
internal object ComposableSingletonsMeshEncryptionViews {
    @JvmField
    val encryptionDetails: @Composable () -> Unit = @Composable {
        MeshKV(stringResource(R.string.mesh_enc_handshake), "Noise XX")
        // The value names the same three algorithms that the protocol string below spells out in
        // full.
        MeshKV(stringResource(R.string.mesh_enc_suite), "25519 · ChaChaPoly · SHA256")
        Text(
            "Noise_XX_25519_ChaChaPoly_SHA256",
            style = Sha.mono(8f, FontWeight.ExtraBold),
            color = Sha.ppDim,
        )
        Text(stringResource(R.string.mesh_enc_fs), style = Sha.mono(8f), color = Sha.faint)
        // Only this note uses the warning color; the forward-secrecy note above it is faint.
        Text(stringResource(R.string.mesh_enc_relays), style = Sha.mono(8f), color = Sha.warn)
    }
}
