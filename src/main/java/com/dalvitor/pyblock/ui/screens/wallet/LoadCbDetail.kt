/*
 * Looks up the CBDetail for an activity transaction by its txid and publishes either the result or
 * the notFound message.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.model.CBDetail
import com.dalvitor.pyblock.data.net.ApiClient
import com.dalvitor.pyblock.data.wallet.BdkNode

internal suspend fun loadCbDetail(notFound: String, tx: BdkNode.ActivityTx, block: MutableState<CBDetail?>, blockMsg: MutableState<String?>, loadingBlock: MutableState<Boolean>
) { var d: CBDetail? = null
    runCatching {
        d = ApiClient.api.cbDetailByTxid(tx.txid, tx.txid)
    }
    // The loading flag is cleared before either outcome, so it also stops after a thrown call that
    // runCatching swallowed.
    loadingBlock.value = false
    if (d != null) {
        block.value = d!!
    } else {
        blockMsg.value = notFound
    }
}
