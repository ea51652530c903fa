/*
 * Holds everything stepReviewContent takes, including the plan, privacy reading, amounts, fee and
 * lock-time values, and three single-argument callbacks. Invoking it with a Composer and Int hands
 * them over in constructor order.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.Composer
import com.dalvitor.pyblock.data.wallet.PrivacyScore
import com.dalvitor.pyblock.data.wallet.SendMath

/**
 * feeRate and changeIndex are the only nullable fields. onBack, onNext and onCancel each accept
 * one untyped argument.
 */
class StepReviewContent(
    val reviewed: Reviewed,
    val useChange: Boolean,
    val address: String,
    val memo: String,
    val isPrivate: Boolean,
    val amountText: String,
    val context: Context,
    val isSendAll: Boolean,
    val amountSats: Long,
    val feeSats: Long,
    val feeRate: Double?,
    val plan: SendMath.Plan,
    val balances: Map<*, *>,
    val selectedUtxos: List<*>,
    val outputs: List<*>,
    val step: Int,
    val lockTime: Long,
    val isRbf: Boolean,
    val changeIndex: Long?,
    val reading: PrivacyScore.Reading,
    val onBack: (Any?) -> Unit,
    val onNext: (Any?) -> Unit,
    val onCancel: (Any?) -> Unit,
    val titleRes: Int,
    val bodyRes: Int,
    val buttonRes: Int
) : (Composer, Int) -> Unit {
    override fun invoke(p0: Composer, p1: Int) {
        // amountSats/feeSats, the three callbacks and the three Int resource ids each share a
        // type. A swap would still compile, so keep this order in step with stepReviewContent.
        stepReviewContent(reviewed, useChange, address, memo, isPrivate, amountText, context, isSendAll, amountSats, feeSats, feeRate, plan, balances, selectedUtxos, outputs, step, lockTime, isRbf, changeIndex, reading, onBack, onNext, onCancel, titleRes, bodyRes, buttonRes, p0, p1)
    }
}
