/*
 * Column-scoped composable content for one UtxoInfo. Compose calls invoke with a ColumnScope, a
 * Composer and a change bitmask. invoke forwards these to compiledCoinDetailSheetContent after its
 * captured values: the flag, the coin, the context, two actions, the URI handler, the clipboard,
 * the scope and two nullable text states.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import kotlinx.coroutines.CoroutineScope

class CoinDetailSheetContent(
    private val flag: Boolean,
    private val utxo: UtxoInfo,
    private val context: Context,
    private val action: () -> Unit,
    private val uriHandler: UriHandler,
    private val secondAction: () -> Unit,
    private val textState: MutableState<String?>,
    private val clipboard: ClipboardManager,
    private val scope: CoroutineScope,
    private val secondTextState: MutableState<String?>
) : (ColumnScope, Composer, Int) -> Unit {
    /**
     * The ColumnScope is passed as an ordinary argument, placed after the captured fields and
     * ahead of composer and changed.
     */
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int): Unit = compiledCoinDetailSheetContent(flag, utxo, context, action, uriHandler, secondAction, textState, clipboard, scope, secondTextState, columnScope, composer, changed)
}
