/*
 * Turns a per-item content-type function into one that looks items up by list index.
 */
package com.dalvitor.pyblock.ui.screens.chat

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
