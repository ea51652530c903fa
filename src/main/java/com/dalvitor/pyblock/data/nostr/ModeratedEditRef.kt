/*
 * Each invoke forwards the edit to the bound client and returns its verdict unchanged.
 */
package com.dalvitor.pyblock.data.nostr

// Function reference to NostrClient.moderatedEdit.
internal class ModeratedEditRef(private val receiver: NostrClient) : (ChatEdit) -> Boolean {
    override fun invoke(edit: ChatEdit): Boolean = receiver.moderatedEdit(edit)
}
