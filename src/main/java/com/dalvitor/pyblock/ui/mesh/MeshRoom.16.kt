package com.dalvitor.pyblock.ui.mesh

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshChatMessage
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.data.mesh.MeshM4
import com.dalvitor.pyblock.data.mesh.MeshOutbox
import com.dalvitor.pyblock.data.mesh.MeshPayRequests
import com.dalvitor.pyblock.data.mesh.MeshPeer

// State readers and writers used by the mesh room's composables.

private fun setMeshRoomText(state: MutableState<String>, value: String) { state.value = value }
/**
 * Null is stored as given, so readers of this state must treat a missing message as a valid value.
 */
internal fun setMeshRoomMessage(state: MutableState<MeshChatMessage?>, value: MeshChatMessage?) { state.value = value }
internal fun setMeshRoomFilter(state: MutableState<String>, value: String) { state.value = value }
private fun setMeshRoomHeard(state: MutableState<MeshPayRequests.Heard>, value: MeshPayRequests.Heard) { state.value = value }
/**
 * Reading value registers the read in the calling scope, so a composable that calls this or any
 * reader below recomposes when that state changes.
 */
private fun meshRoomPrivateItems(state: State<Map<String, List<Mesh.PrivateItem>>>) = state.value
internal fun meshThreadOutboxEntries(state: State<List<MeshOutbox.Entry>>) = state.value
private fun meshThreadPrivateItems(state: State<Map<String, List<Mesh.PrivateItem>>>) = state.value
private fun meshThreadPeers(state: State<List<MeshPeer>>) = state.value
private fun meshThreadLastSeen(state: State<Map<String, Long>>) = state.value
/**
 * Each write replaces the whole value, and composables that read this state recompose afterwards.
 */
private fun setMeshThreadText(state: MutableState<String>, value: String) { state.value = value }
private fun meshThreadContacts(state: State<Map<String, MeshContacts.Contact>>) = state.value
private fun meshBadgePeers(state: State<List<MeshPeer>>) = state.value
private fun meshBridgeRowsFlagA(state: State<Boolean>) = state.value
private fun meshBridgeRowsSendMode(state: State<MeshM4.SendMode>) = state.value
private fun meshBridgeRowsFlagB(state: State<Boolean>) = state.value
