/*
 * Holds the list section's nine arguments, including items, value, title and subtitle, in an
 * object callable like a Function2 with a Composer, so it can be passed as a composable body.
 */
package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class StratumSectionListContent(
    val color: Long,
    val onClick: Function0<Unit>,
    val items: List<*>,
    val state: State<*>,
    val firstState: MutableState<*>,
    val value: Double,
    val title: String,
    val subtitle: String,
    val secondState: MutableState<*>
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards all nine fields in declaration order, then passes composer and changed through
     * unchanged.
     */
    override fun invoke(composer: Composer, changed: Int) {
        stratumSectionListContent(color, onClick, items, state, firstState, value, title, subtitle, secondState, composer, changed)
    }
}
