/*
 * Turns an index into a key by passing the index and its list item to key.
 */
package com.dalvitor.pyblock.ui.screens.chat

internal class IndexedItemKey(val key: (Int, Any?) -> Any?, val list: List<Any>) : (Int) -> Any? {

	override fun invoke(it: Int): Any? {

		val item = list[it]
		return key(it, item)
	}
}
