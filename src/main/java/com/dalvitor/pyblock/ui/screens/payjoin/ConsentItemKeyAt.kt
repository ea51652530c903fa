/*
 * Maps a list index to a row key by applying key to items[index].
 */
package com.dalvitor.pyblock.ui.screens.payjoin

import com.dalvitor.pyblock.data.wallet.UtxoInfo

class ConsentItemKeyAt(private val key: (UtxoInfo) -> Any, private val items: List<UtxoInfo>) :
    Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(items[index])
}
