package com.dalvitor.pyblock.data.crypto

import kotlinx.serialization.Serializable

/** A saved address with an optional name. */
@Serializable
data class AddressEntry(val id: String, val name: String, val address: String, val addedAt: Long) {
    /** First 14 + last 6 characters of an address longer than 22 characters, else the whole address. */
    val short: String
        get() = if (address.length <= 22) address else address.take(14) + "…" + address.takeLast(6)

    /**
     * A blank or whitespace-only name falls back to the shortened address.
     */
    val displayName: String get() = name.ifBlank { short }
}
