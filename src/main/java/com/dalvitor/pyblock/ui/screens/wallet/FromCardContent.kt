/*
 * Keeps the from card's plan, balances, flags and callbacks, and forwards them with the given
 * Composer and Int to fromCardContent each time it is invoked.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.Composer
import com.dalvitor.pyblock.data.wallet.SendMath

class FromCardContent(
    val plan: SendMath.Plan,
    val balances: Map<*, *>,
    val isConfirmed: Boolean,
    val items: List<*>,
    val isSending: Boolean,
    val feeOverride: Long?,
    val totalSats: Long,
    val isReady: Boolean,
    val isLocked: Boolean,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit,
    val stepIndex: Int,
    val stepCount: Int
) : (Composer, Int) -> Unit {
    override fun invoke(p0: Composer, p1: Int) {
        // isReady/isLocked, onConfirm/onCancel and stepIndex/stepCount are same-typed neighbours.
        // Keep this order equal to fromCardContent's parameters.
        fromCardContent(plan, balances, isConfirmed, items, isSending, feeOverride, totalSats, isReady, isLocked, onConfirm, onCancel, stepIndex, stepCount, p0, p1)
    }
}
