/*
 * Holds the amount card's values and, as a (Composer, Int) -> Unit, passes them with the two
 * invoke arguments to amountCardContent on every call.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.Composer
import com.dalvitor.pyblock.data.wallet.SendMath

class AmountCardContent(
    val address: String,
    val onAddressChange: (String) -> Unit,
    val unit: SendMath.Unit,
    val onUnitChange: (Any?) -> Unit,
    val isInvalid: Boolean,
    val onClear: () -> Unit,
    val min: Long,
    val max: Long,
    val isLoading: Boolean,
    val isSelected: Boolean,
    val value: Long,
    val rate: Double?,
    val hintRes: Int,
    val labelRes: Int
) : (Composer, Int) -> Unit {
    override fun invoke(p0: Composer, p1: Int) {
        // min and max (Long), isLoading and isSelected (Boolean), and hintRes and labelRes (Int)
        // sit side by side. A swap within any pair still compiles.
        amountCardContent(address, onAddressChange, unit, onUnitChange, isInvalid, onClear, min, max, isLoading, isSelected, value, rate, hintRes, labelRes, p0, p1)
    }
}
