package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.data.model.CBDetail
import com.dalvitor.pyblock.data.net.ApiClient
import kotlin.coroutines.cancellation.CancellationException

private fun setLoadingBlock(set: (Boolean) -> Unit, v: Boolean) = set(v)
private fun setBlockDetail(set: (CBDetail?) -> Unit, v: CBDetail?) = set(v)
private fun setDetail(set: (ActRow?) -> Unit, v: ActRow?) = set(v)
private fun setBlockMsg(set: (String?) -> Unit, v: String?) = set(v)

/** Looks up the block of [row]'s transaction; found, it closes the tx detail and opens the block. */
internal suspend fun loadBlockDetail(
    notFoundMsg: String,
    row: ActRow,
    loadingBlock: (Boolean) -> Unit,
    blockDetail: (CBDetail?) -> Unit,
    detailState: (ActRow?) -> Unit,
    blockMsg: (String?) -> Unit
) {
    // Any exception other than cancellation counts as not found.
    val d = runCatching { ApiClient.api.cbDetailByTxid(row.txid, row.txid) }
        .onFailure { if (it is CancellationException) throw it }.getOrNull()
    // Loading is cleared before either outcome, so it stops on both success and failure.
    setLoadingBlock(loadingBlock, false)
    if (d != null) {
        setBlockDetail(blockDetail, d)
        setDetail(detailState, null) // close tx detail, open block detail
    } else setBlockMsg(blockMsg, notFoundMsg)
}
