package com.dalvitor.pyblock.data.crypto

/**
 * A unified read-only view over both contact kinds: saved plain
 * [AddressBook] entries and watched [PaynymBook] payment codes.
 */
data class Contact(
    val id: String,
    val name: String,
    /** Human-readable address, or the BIP47 payment code. */
    val value: String,
    val isPaynym: Boolean,
    /** True when the user named it; false = placeholder (cosmic nym). */
    val named: Boolean,
) {
    /** Compact display for the value (address or truncated `PM8T…`). */
    val short: String
        get() = if (value.length <= 22) value
                else "${value.take(12)}\u2026${value.takeLast(6)}"
}
