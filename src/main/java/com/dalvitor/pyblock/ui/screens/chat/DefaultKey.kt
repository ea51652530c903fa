/*
 * Function object that returns null for every argument it receives.
 */
package com.dalvitor.pyblock.ui.screens.chat

private object DefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
