/*
 * Adapts a per-block content-type function into an index lookup that returns
 * contentType(items[i]).
 */
package com.dalvitor.pyblock.ui.screens.cleanblocks

import com.dalvitor.pyblock.data.model.CBBlock

private class RailSectionContentType(
    private val contentType: (CBBlock) -> Any?,
    private val items: List<CBBlock>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
