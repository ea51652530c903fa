/*
 * Packs one activity row's arguments into an object usable as a composable body with a ColumnScope
 * receiver, wherever a content lambda is expected.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import kotlin.jvm.functions.Function3

/**
 * The fields are only read, to be handed on unchanged.
 */
internal class WalletActivityRowContent(
    private val label: Pair<*, *>,
    private val copyable: Boolean,
    private val copyValue: String,
    private val row: ActRow,
    private val clipboard: ClipboardManager,
    private val onCopy: () -> Unit,
    private val linkable: Boolean,
    private val linkUrl: String,
    private val uriHandler: UriHandler,
    private val time: Long,
    private val onDetail: () -> Unit,
    private val hasBlock: Boolean,
    private val blockText: String,
    private val onBlock: (Any?) -> Unit,
) : Function3<ColumnScope, Composer?, Int, Unit> {
    /**
     * Adds the scope, composer and change flags Compose passes in to the stored values.
     */
    override fun invoke(p1: ColumnScope, p2: Composer?, p3: Int) { walletActivityRow(label, copyable, copyValue, row, clipboard, onCopy, linkable, linkUrl, uriHandler, time, onDetail, hasBlock, blockText, onBlock, p1, p2, p3) }
}
