package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One pool endpoint: where to connect ([host], [port]), which [protocol] it
 * speaks, and its optional fee, split, key and difficulty settings. Every
 * field has a default, so missing keys decode to empty or null values.
 */
@Serializable
data class PoolEndpoint(
  val pool: String = "",
  val host: String = "",
  val port: Int = 0,
  val kind: String = "",
  val protocol: String = "",
  @SerialName("fee_bps") val feeBps: Int? = null,
  val split: PoolSplit? = null,
  val pubkey: String? = null,
  @SerialName("authority_pubkey") val authorityPubkey: String? = null,
  @SerialName("vardiff_min") val vardiffMin: Long? = null,
  @SerialName("min_difficulty") val minDifficulty: Long? = null,
  val upstream: String? = null,
  val note: String? = null,
)
