/*
 * Holds five arguments in an object that can be called like a Function2 with a Composer, so it can
 * be passed where a composable body is expected.
 */
package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class StratumSectionContent(
    val color: Long,
    val onClick: Function0<Unit>,
    val state: State<*>,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards every stored field in declaration order, then passes composer and changed through
     * unchanged.
     */
    override fun invoke(composer: Composer, changed: Int) {
        stratumSectionContent(color, onClick, state, firstState, secondState, composer, changed)
    }
}
