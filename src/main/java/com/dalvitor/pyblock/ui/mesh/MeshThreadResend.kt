/*
 * Click handler that gives a haptic tap, then resends the private item's message to the given peer
 * using the message id.
 */
package com.dalvitor.pyblock.ui.mesh

import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.ui.Haptics

internal class ResendClick(val peerID: String, val item: Mesh.PrivateItem) : () -> Unit {
    override fun invoke() {
        Haptics.tap(); Mesh.resend(peerID, item.message.id)
    }
}
