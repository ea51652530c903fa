package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One device of a linked account group. */
@Serializable
data class LinkedDevice(
    val id: Int = 0,
    val platform: String = "",
    @SerialName("this_device") val thisDevice: Boolean = false,
)
