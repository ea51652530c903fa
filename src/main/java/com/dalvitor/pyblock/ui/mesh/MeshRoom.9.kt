package com.dalvitor.pyblock.ui.mesh

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshChatMessage
import com.dalvitor.pyblock.data.mesh.MeshM1Ux
import com.dalvitor.pyblock.data.mesh.MeshPayRequests

/**
 * Each accessor only reads or writes state.value; a read made during composition subscribes the
 * caller to later changes.
 */
@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun readInput(state: MutableState<String>): String = state.value

/**
 * Internal, unlike the other accessors, so it can be reached outside this file; onMentionClick
 * also uses it.
 */
@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
internal fun readText(state: MutableState<String>): String = state.value

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun readNewChoiceShown(state: MutableState<Boolean>): Boolean = state.value

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun writeNewChoiceShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun readMessage(state: MutableState<MeshChatMessage?>): MeshChatMessage? = state.value

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun writeToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun readVerifyShown(state: MutableState<Boolean>): Boolean = state.value

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun writeVerifyShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun readRequestShown(state: MutableState<Boolean>): Boolean = state.value

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun writeRequestShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun readHeard(state: MutableState<MeshPayRequests.Heard?>): MeshPayRequests.Heard? = state.value

// Inserts a mention of the message's sender into the text input.
@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun onMentionClick(message: MeshChatMessage, state: MutableState<String>) { setText(state, MeshM1Ux.insertMention(readText(state), message.senderNickname)) }

// Closes the chooser and opens the dialog for the chosen action.
@Suppress("unused", "UnusedVariable", "UNUSED_PARAMETER")
private fun onChoice(
    showNewChoice: MutableState<Boolean>,
    showRequest: MutableState<Boolean>,
    showVerify: MutableState<Boolean>,
    choice: MeshNewChoice
) {
    // The chooser is cleared first, so once either dialog is raised the chooser and dialog are not
    // both flagged as shown.
    writeNewChoiceShown(showNewChoice, false)
    when (choice) {
        MeshNewChoice.REQUEST -> writeRequestShown(showRequest, true)
        MeshNewChoice.VERIFY -> writeVerifyShown(showVerify, true)
    }
}

@Composable
private fun statusText(status: Mesh.Status): String = when (status) {
    Mesh.Status.OFF -> stringResource(R.string.mesh_status_off)
    // ON shows the searching text rather than a plain "on" label.
    Mesh.Status.ON -> stringResource(R.string.mesh_status_searching)
    Mesh.Status.NO_PERMISSION -> stringResource(R.string.mesh_status_no_permission)
    Mesh.Status.BLUETOOTH_OFF -> stringResource(R.string.mesh_status_bt_off)
    Mesh.Status.UNSUPPORTED -> stringResource(R.string.mesh_status_unsupported)
}
