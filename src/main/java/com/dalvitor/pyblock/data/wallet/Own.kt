/*
 * Holds a txid, a Long named net and an optional hex string, compared by value.
 */
package com.dalvitor.pyblock.data.wallet

internal data class Own(val txid: String, val net: Long, val hex: String?)
