package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/** A block in detail: its summary and its transactions ([CBTx]: value and dirty flag). */
@Serializable
data class CBDetail(
    val block: CBBlock = CBBlock(),
    val txs: List<CBTx> = emptyList(),
)
