package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

/**
 * `BoxWithConstraints` content slot: forwards the captured values together with the scope, composer and
 * change flags to [boxWithConstraintsContent].
 */
internal class AutoSizeTextContent(
    private val flipped: String, private val front: TextStyle, private val autoSize: Boolean,
    private val viewBtc: Long, private val balanceToSet: Float,
    private val flipMeasurer: TextMeasurer,
) : Function3<BoxWithConstraintsScope, Composer, Int, Any> {
    /**
     * Arguments go by position, so this order must match the parameter list of
     * boxWithConstraintsContent; p3 carries the change flags.
     */
    override fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int): Any =
        boxWithConstraintsContent(
            flipped, front, autoSize, viewBtc, balanceToSet,
            flipMeasurer, p1, p2, p3,
        )
}
