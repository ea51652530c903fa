/*
 * Holds the consent sheet's texts, amount, three states, action, scope and context. Its
 * three-argument invoke forwards all of them to consentSheetColumn.
 */
package com.dalvitor.pyblock.ui.screens.payjoin

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class PayJoinConsentSheetContent(
    private val firstText: String,
    private val amount: Long,
    private val secondText: String,
    private val thirdText: String,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val action: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(columnScope: Any?, composer: Any?, changed: Any?): Any? {
        // The untyped arguments are cast to ColumnScope, Composer and Int, so passing any other
        // type throws ClassCastException before consentSheetColumn runs.
        return consentSheetColumn(firstText, amount, secondText, thirdText, firstState, secondState, thirdState, action, scope, context, columnScope as ColumnScope, composer as Composer, changed as Int)
    }
}
