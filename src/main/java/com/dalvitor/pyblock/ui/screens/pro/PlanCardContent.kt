/*
 * Holds all arguments of one plan card and, when invoked, passes them unchanged to proSectionBody,
 * so the card can be redrawn from one object.
 */
package com.dalvitor.pyblock.ui.screens.pro

import androidx.compose.runtime.Composable
import com.dalvitor.pyblock.data.model.Product
import com.dalvitor.pyblock.data.perks.TierGate

/** Re-invokes the plan card composable with its captured arguments. */
private class PlanCardContent(
    private val title: String,
    private val amountSats: Long,
    private val product: Product,
    private val monthly: Boolean,
    private val selected: Boolean,
    private val options: List<Product>,
    private val enabled: Boolean,
    private val gate: TierGate,
    private val savingPercent: Int?,
    private val featured: Boolean,
    private val onClick: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Arguments are passed by position, so their order must match proSectionBody's parameter
        // list.
        proSectionBody(
            title, amountSats, product, monthly, selected, options,
            enabled, gate, savingPercent, featured, onClick,
        )
    }
}
