package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CBTx(
    val v: Int = 0,
    val d: Int = 0,
)
