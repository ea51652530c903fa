/*
 * Serializable history whose absent fields decode as a null ok and an empty points list.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WaviclesHistory(val ok: Boolean? = null, val points: List<WvHistoryPoint> = emptyList())
