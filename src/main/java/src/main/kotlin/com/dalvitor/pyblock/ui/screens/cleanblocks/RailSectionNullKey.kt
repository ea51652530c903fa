/*
 * A function object that ignores its argument and always returns null.
 */
package com.dalvitor.pyblock.ui.screens.cleanblocks

private object RailSectionNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
