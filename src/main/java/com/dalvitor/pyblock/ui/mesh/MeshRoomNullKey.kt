/*
 * Key function that returns null for every item, whatever argument it gets.
 */
package com.dalvitor.pyblock.ui.mesh

private object MeshRoomNullKey : (Any?) -> Any? {
    override fun invoke(m: Any?): Any? = null
}
