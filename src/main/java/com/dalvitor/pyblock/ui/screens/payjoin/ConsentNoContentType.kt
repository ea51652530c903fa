/*
 * Content-type function that returns null for every coin.
 */
package com.dalvitor.pyblock.ui.screens.payjoin

import com.dalvitor.pyblock.data.wallet.UtxoInfo

object ConsentNoContentType : Function1<UtxoInfo, Any?> {
    override fun invoke(it: UtxoInfo): Any? = null
}
