/*
 * Key function that ignores its item and always returns null.
 */
package com.dalvitor.pyblock.ui.screens.chat

internal object DMInboxNullKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null

}
