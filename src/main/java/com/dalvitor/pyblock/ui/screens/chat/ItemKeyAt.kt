/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.dalvitor.pyblock.ui.screens.chat

internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * An index outside items throws rather than returning a key.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
