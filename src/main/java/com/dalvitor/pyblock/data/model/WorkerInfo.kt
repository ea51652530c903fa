package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/**
 * One worker of an address as the pool reports it: "address.worker" name, hashrates as text
 * ("257.39 TH/s"), last share time (epoch seconds), share count and best share.
 */
@Serializable
data class WorkerInfo(
    val workername: String = "",
    val hashrate1m: String = "0",
    val hashrate5m: String = "0",
    val hashrate1hr: String = "0",
    val hashrate1d: String = "0",
    val hashrate7d: String = "0",
    val lastshare: Int = 0,
    val shares: Double = 0.0,
    val bestshare: Double? = null,
)
