/*
 * Wraps a per-item content-type function and the item list it applies to, so it can be called with
 * a list index.
 */
package com.dalvitor.pyblock.ui.screens.chat

internal class DMInboxItemContentType(type: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {

    private val contentType: (Any?) -> Any? = type

    private val items: List<Any?> = items

    /**
     * The index is read straight from the list, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])

}
