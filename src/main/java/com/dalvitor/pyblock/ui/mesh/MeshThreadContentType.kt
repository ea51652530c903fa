/*
 * Maps a list index to the content type of the item at that index.
 */
package com.dalvitor.pyblock.ui.mesh

private class MeshThreadContentType(val contentType: (Any?) -> Any?, val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
