/*
 * Turns a per-item key function into one that looks items up by list index.
 */
package com.dalvitor.pyblock.ui.screens.chat

private class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
