/*
 * Serializable response whose fields decode to an empty utxos list and warming false when absent.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WalletUtxosResp(
    val utxos: List<Utxo> = emptyList(),
    val warming: Boolean = false,
)
