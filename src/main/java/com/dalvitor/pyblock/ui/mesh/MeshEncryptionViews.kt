/*
 * Renders the sheet that shows how traffic with one mesh peer is encrypted and lets the user
 * compare key fingerprints. MeshEncryptionSheet gets the peer's name, its session fingerprint
 * (falling back to Mesh.fingerprintOf) and the local identity fingerprint. It lays them out in
 * MeshCard sections and MeshKV rows. groupedFingerprint formats each fingerprint as two lines of
 * four-character groups for display.
 */
package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.ui.screens.chat.ShieldMark
import com.dalvitor.pyblock.ui.screens.wallet.sheetBox
import com.dalvitor.pyblock.ui.sha.Sha

/** Groups a fingerprint 4 chars per group over two lines so it can be compared by eye. */
fun groupedFingerprint(fp: String): String {
    val groups = fp.chunked(4)
    // The first line gets the extra group when the count is odd: 10 groups split 5/5, 9 groups
    // split 5/4, and an empty fingerprint yields just a newline.
    val split = (groups.size + 1) / 2
    return groups.take(split).joinToString(" ") + "\n" + groups.drop(split).joinToString(" ")
}

/** A titled, bordered mono section card. */
@Composable
fun MeshCard(title: String, body: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .border(1.dp, Sha.line, Sha.shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = Sha.ppDim, letterSpacing = 2.sp, style = Sha.mono(size = 10f, weight = FontWeight.ExtraBold))
        body()
    }
}

/** Label (faint) / value row. */
@Composable
fun MeshKV(k: String, v: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight makes the label take all leftover width, which pushes the value to the end of
        // the row.
        LineText(k, Sha.mono(9f), Sha.faint, Modifier.weight(1f))
        LineText(v, Sha.mono(10f, FontWeight.ExtraBold), Sha.fg)
    }
}

/**
 * Mesh encryption sheet for a peer: shield, verification card, protocol info,
 * both fingerprints and a comparison hint.
 */
@Composable
fun MeshEncryptionSheet(peerID: String, onClose: () -> Unit) {
    val name = Mesh.nameOf(peerID)
    // Keyed on peerID, so the session lookup runs once per peer rather than on every
    // recomposition.
    val session = remember(peerID) { Mesh.sessionFingerprintOf(peerID) }
    // Null only when neither a session fingerprint nor a Mesh.fingerprintOf value is known; the
    // sheet then shows the not-seen text.
    val peerFP = session ?: Mesh.fingerprintOf(peerID)
    // Unkeyed, so the local fingerprint is read once for the life of this composition.
    val myFP = remember { Mesh.identity().fingerprint }

    sheetBox(stringResource(R.string.mesh_enc_title), Sha.ok, onClose) {
        Row(verticalAlignment = Alignment.CenterVertically) { ShieldMark(size = 16.dp) }
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.mesh_enc_intro, name), color = Sha.fg, style = Sha.mono(10f))
        Spacer(Modifier.height(14.dp))

        // When no peer entry matches or its nickname is null, the verify card falls back to the
        // name from Mesh.nameOf.
        val peer = Mesh.peers.value.firstOrNull { it.peerID == peerID }
        MeshVerifyCard(peerID, peer?.nickname ?: name, session, myFP)

        MeshCard(stringResource(R.string.mesh_enc_protocol)) {
            MeshKV(stringResource(R.string.mesh_enc_bitchat_protocol), stringResource(R.string.mesh_enc_protocol_val))
        }

        MeshCard(stringResource(R.string.mesh_enc_fingerprints)) {
            Text(stringResource(R.string.mesh_enc_their_key, name), color = Sha.faint, style = Sha.mono(8f))
            peerFP?.let {
                // The label and its colour show which source supplied peerFP: the ok colour for a
                // session fingerprint, the warn colour for the fallback.
                val tag = if (session != null) R.string.mesh_enc_session_key else R.string.mesh_enc_announce_key
                Text(stringResource(tag), color = if (session != null) Sha.ok else Sha.warn, style = Sha.mono(7f, FontWeight.ExtraBold))
            }
            SelectionContainer {
                // SelectionContainer lets the user select and copy the grouped fingerprint to
                // compare it elsewhere.
                Text(peerFP?.let { groupedFingerprint(it) } ?: stringResource(R.string.mesh_enc_not_seen), color = Sha.hero, style = Sha.mono(10f, FontWeight.ExtraBold))
            }
            Text(stringResource(R.string.mesh_enc_your_key), color = Sha.faint, style = Sha.mono(8f))
            SelectionContainer {
                Text(groupedFingerprint(myFP), color = Sha.pp, style = Sha.mono(10f, FontWeight.ExtraBold))
            }
            Text(stringResource(R.string.mesh_enc_compare), color = Sha.faint, style = Sha.mono(8f))
        }

        Text(stringResource(R.string.mesh_enc_not_saved), color = Sha.faint, style = Sha.mono(8f))
    }
}
