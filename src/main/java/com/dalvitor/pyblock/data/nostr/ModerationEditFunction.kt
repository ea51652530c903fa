/*
 * Adapts NostrClient.moderatedEdit into a function value taking ChatEdit.
 */
package com.dalvitor.pyblock.data.nostr

class ModerationEditFunction(private val client: NostrClient) : (ChatEdit) -> Boolean {
    override fun invoke(edit: ChatEdit): Boolean = client.moderatedEdit(edit)
}
