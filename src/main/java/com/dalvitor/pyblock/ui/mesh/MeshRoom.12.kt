package com.dalvitor.pyblock.ui.mesh

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshPeer
import com.dalvitor.pyblock.ui.sha.Sha

@Composable
private fun meshStatusShort(status: Mesh.Status, peers: List<MeshPeer>): String {
    val n = peers.size
    // The when has no else, so a new status will not compile until it gets a string.
    return when (status) {
        // An empty peer list reads as still looking; otherwise the total nearby count is shown
        // with a pluralized count of connected peers.
        Mesh.Status.ON -> if (n == 0) stringResource(R.string.mesh_room_looking)
        else stringResource(
            R.string.mesh_room_nearby_count, n,
            pluralStringResource(R.plurals.mesh_direct_n, peers.count { it.isConnected }, peers.count { it.isConnected }),
        )
        Mesh.Status.OFF -> stringResource(R.string.mesh_room_off_short)
        Mesh.Status.NO_PERMISSION -> stringResource(R.string.mesh_room_no_permission)
        Mesh.Status.BLUETOOTH_OFF -> stringResource(R.string.mesh_room_bt_off)
        Mesh.Status.UNSUPPORTED -> stringResource(R.string.mesh_room_unsupported)
    }
}

private fun meshStatusColor(status: Mesh.Status, peers: List<MeshPeer>) = when (status) {
    // Green needs at least one connected peer; peers that are only nearby, or an empty list, show
    // the warning color.
    Mesh.Status.ON -> if (peers.any { it.isConnected }) Sha.ok else Sha.warn
    Mesh.Status.OFF -> Sha.faint
    else -> Sha.danger
}
