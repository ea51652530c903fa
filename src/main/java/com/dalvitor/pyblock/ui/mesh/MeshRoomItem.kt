/*
 * Builds the per-index body of a lazy message list. It looks up message i and flags senders whose
 * signing key is not verified. It also wires mention and long-press actions into the shared draft
 * and action-target state.
 */
package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.dalvitor.pyblock.data.mesh.MeshChatMessage
import com.dalvitor.pyblock.data.mesh.MeshM1Ux
import com.dalvitor.pyblock.data.mesh.MeshPeer

/** The content lambda for a message-list item. */
private fun meshRoomItem(
    items: List<MeshChatMessage>, myNick: String,
    peersState: State<List<MeshPeer>>,
    roomDraftState: MutableState<String>,
    actionsForState: MutableState<MeshChatMessage?>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val m = items[i]
    Column(Modifier.fillMaxWidth()) {
        // A sender missing from the peer list counts as unverified, because a null lookup fails
        // the != true test. Own messages never show key status.
        val unverifiedKey = !m.mine &&
            peersState.value.firstOrNull { it.peerID == m.senderPeerID }?.signingKeyVerified != true
        // Mention and long-press both ignore own messages. A mention inserts the sender's nickname
        // into the room draft, and a long-press makes this message the target for actions.
        MeshLine(
            m,
            canMention = true,
            showKeyStatus = unverifiedKey,
            mentionsMe = MeshM1Ux.mentionsMe(m.content, myNick, m.mine),
            onMention = { if (!m.mine) roomDraftState.value = MeshM1Ux.insertMention(roomDraftState.value, m.senderNickname) },
            onLongPress = { if (!m.mine) actionsForState.value = m },
        )
    }
}
