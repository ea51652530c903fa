/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package com.dalvitor.pyblock.ui.screens.payjoin

import com.dalvitor.pyblock.data.wallet.UtxoInfo

class SendItemContentTypeAt(private val contentType: (UtxoInfo) -> Any?, private val items: List<UtxoInfo>) :
    Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
