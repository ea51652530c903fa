package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/** The unconfirmed transactions touching one address. */
@Serializable
data class WalletMempoolResp(
    val txs: List<MempoolTx> = emptyList(),
)
