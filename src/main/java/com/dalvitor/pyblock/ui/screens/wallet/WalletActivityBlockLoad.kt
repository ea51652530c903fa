package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.data.model.CBDetail
import com.dalvitor.pyblock.data.net.ApiClient

private suspend fun loadBlockDetail(
    notFoundMsg: String,
    row: ActRow,
    loadingBlock: MutableState<Boolean>,
    blockDetail: MutableState<CBDetail?>,
    detailState: MutableState<ActRow?>,
    blockMsg: MutableState<String?>
) {
    // Any exception counts as not found.
    val d = runCatching { ApiClient.api.cbDetailByTxid(row.txid, row.txid) }.getOrNull()
    // Loading is cleared before either outcome, so it stops on both success and failure.
    setLoadingBlock(loadingBlock, false)
    if (d != null) {
        setBlockDetail(blockDetail, d)
        setDetail(detailState, null) // close tx detail, open block detail
    } else setBlockMsg(blockMsg, notFoundMsg)
}
