/*
 * Maps every item, whatever it is, to a null key.
 */
package com.dalvitor.pyblock.ui.screens.chat

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
