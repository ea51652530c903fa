/*
 * Binds one peer to an open callback as a no-argument action.
 */
package com.dalvitor.pyblock.ui.screens.chat

internal class DMInboxOpenAction(

    private val onOpen: (String) -> Unit,

    private val peer: String,

) : () -> Unit {

    override fun invoke() = onOpen(peer)

}
