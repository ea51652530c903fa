/*
 * Bundles the values stepToContent takes and forwards them, with the Composer and Int given to
 * invoke, so the step can travel as a (Composer, Int) -> Unit.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.Composer
import com.dalvitor.pyblock.data.wallet.VanityWallet

/**
 * rate is the only nullable field. content takes and returns untyped values.
 */
class StepToContent(
    val label: String,
    val onLabelChange: (String) -> Unit,
    val isMax: Boolean,
    val amount: String,
    val isFeeEditable: Boolean,
    val memo: String,
    val hasChange: Boolean,
    val totalSats: Long,
    val rate: Double?,
    val wallet: VanityWallet,
    val utxos: List<*>,
    val isBroadcast: Boolean,
    val onBack: () -> Unit,
    val onNext: () -> Unit,
    val onCancel: () -> Unit,
    val content: (Any?, Any?) -> Any?,
    val titleRes: Int,
    val bodyRes: Int,
    val iconRes: Int
) : (Composer, Int) -> Unit {
    override fun invoke(p0: Composer, p1: Int) {
        // The three () -> Unit callbacks and three Int resource ids share types. Keep this order
        // equal to stepToContent's parameters.
        stepToContent(label, onLabelChange, isMax, amount, isFeeEditable, memo, hasChange, totalSats, rate, wallet, utxos, isBroadcast, onBack, onNext, onCancel, content, titleRes, bodyRes, iconRes, p0, p1)
    }
}
