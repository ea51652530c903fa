/*
 * Turns a per-item key function into an index lookup; an out-of-range index throws.
 */
package com.dalvitor.pyblock.ui.screens.chat

internal class DMInboxItemKey(key: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {

    private val key: (Any?) -> Any? = key

    private val items: List<Any?> = items

    override fun invoke(index: Int): Any? = key(items[index])

}
