package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.data.mesh.MeshReach
import com.dalvitor.pyblock.ui.screens.wallet.sheetBox
import com.dalvitor.pyblock.ui.sha.Sha

// MARK: - "verify in person" peer picker

/**
 * Verify-in-person picker: pick a reachable peer that is neither verified
 * nor blocked, then show the MeshEncryptionSheet for it. [onPicked]
 * receives the peer ID once that sheet is closed.
 */
@Composable
fun MeshVerifyPickSheet(onClose: () -> Unit, onPicked: (String) -> Unit) {
  val peers by Mesh.peers.collectAsState()
  val info by MeshReach.info.collectAsState()
  val trusted by MeshContacts.verifiedPeers.collectAsState()
  var picked by remember { mutableStateOf<String?>(null) }
  // Copied into a local so it can be smart-cast, and so the close callback reports the ID captured
  // here even after picked is reset to null.
  val selected = picked
  if (selected != null) {
    // Fingerprint sheet for the picked peer; closing it clears the pick
    // and reports the peer.
    MeshEncryptionSheet(selected, onClose = {
      picked = null
      onPicked(selected)
    })
    // Returning early means the peer list is not composed while the fingerprint sheet is open.
    return
  }
  // The time is read only during composition, so rows are recomputed only when one of the
  // collected flows emits. Verified and blocked peers are excluded.
  val rows = reachRows(peers, info, System.currentTimeMillis())
    .filter { it.peer.peerID !in trusted && !Mesh.isBlockedPeer(it.peer.peerID) }
  sheetBox(stringResource(R.string.m1u_verify_in_person), Sha.ok, onClose) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
      Text(stringResource(R.string.m1u_verify_pick_note), color = Sha.fg, style = Sha.mono(10f))
      Spacer(Modifier.height(8.dp))
      // With no rows, this note is the only content under the header.
      if (rows.isEmpty()) {
        Text(stringResource(R.string.m1u_verify_none), color = Sha.faint, style = Sha.mono(10f))
      }
      rows.forEach { row ->
        // A known bucket is the detail; otherwise direct, hop count or relay.
        val bkt = row.bucket
        val detail: String
        val color: Color
        when {
          bkt != null -> {
            detail = bucketText(bkt)
            color = if (row.direct) Sha.ok else Sha.ppDim
          }

          row.direct -> {
            detail = stringResource(R.string.mesh_reach_direct)
            color = Sha.ok
          }

          else -> {
            // The hop count selects the plural form and also fills the placeholder. A null count
            // falls back to the relay text.
            detail = row.hops?.let { pluralStringResource(R.plurals.mesh_reach_hops, it, it) }
              ?: stringResource(R.string.mesh_via_relay)
            color = Sha.ppDim
          }
        }
        PersonRow(
          row.peer.peerID,
          row.peer.nickname,
          color,
          false,
          detail,
          false,
          onClick = {
            Mesh.ensureSession(row.peer.peerID)
            picked = row.peer.peerID
          }
        )
      }
    }
  }
}
