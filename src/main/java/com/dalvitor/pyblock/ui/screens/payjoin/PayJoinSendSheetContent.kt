/*
 * Holds the send sheet's texts, coin list, two amounts, two flags, optional amount, scope, context
 * and six states. Its three-argument invoke passes all of them, in a fixed order, to
 * sendSheetColumn along with the composition arguments.
 */
package com.dalvitor.pyblock.ui.screens.payjoin

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import kotlinx.coroutines.CoroutineScope

class PayJoinSendSheetContent(
    private val firstText: String,
    private val secondText: String,
    private val coins: List<UtxoInfo>,
    private val firstAmount: Long,
    private val firstFlag: Boolean,
    private val secondFlag: Boolean,
    private val optionalAmount: ULong?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val secondAmount: Long,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val fourthState: MutableState<*>,
    private val fifthState: MutableState<*>,
    private val sixthState: MutableState<*>,
) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(columnScope: Any?, composer: Any?, changed: Any?): Any? {
        // The untyped arguments are cast to ColumnScope, Composer and Int, and any other type
        // throws ClassCastException. The arguments are positional, so swapping same-typed fields
        // here would silently mix them up.
        return sendSheetColumn(firstText, secondText, coins, firstAmount, firstFlag, secondFlag, optionalAmount, scope, context, secondAmount, firstState, secondState, thirdState, fourthState, fifthState, sixthState, columnScope as ColumnScope, composer as Composer, changed as Int)
    }
}
