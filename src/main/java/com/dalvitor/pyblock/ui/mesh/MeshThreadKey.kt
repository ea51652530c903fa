/*
 * Maps a list index to a key by applying the wrapped key function to that item.
 */
package com.dalvitor.pyblock.ui.mesh

private class MeshThreadKey(val key: (Any?) -> Any?, val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
