/*
 * Turns a key function for rows into a lookup by list index.
 */
package com.dalvitor.pyblock.ui.screens.chat

internal class CommunityItemKey(
    private val key: (Any?) -> Any,
    private val items: List<ChatRow>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
