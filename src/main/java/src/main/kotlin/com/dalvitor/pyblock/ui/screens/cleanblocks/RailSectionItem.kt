/*
 * Draws the block at a lazy-list index as a RailCard, marked when its height equals justMined.
 */
package com.dalvitor.pyblock.ui.screens.cleanblocks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalvitor.pyblock.data.model.CBBlock

private class RailSectionItem(
    private val items: List<CBBlock>,
    private val justMined: Int?,
    private val onOpen: (CBBlock) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val b = items[i]
        // animateItem is a LazyItemScope member, so with(scope) supplies that receiver.
        RailCard(b, justMined == b.height, onOpen, with(scope) { Modifier.animateItem() })
    }
}
