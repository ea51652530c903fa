/*
 * Returns null as the content type for every index within the list.
 */
package com.dalvitor.pyblock.ui.screens.chat

internal class IndexedItemContentType(val list: List<Any>) : (Int) -> Any? {

	override fun invoke(it: Int): Any? {

		list[it]
		return null
	}
}
