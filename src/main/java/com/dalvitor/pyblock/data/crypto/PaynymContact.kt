package com.dalvitor.pyblock.data.crypto

import kotlinx.serialization.Serializable

/** A saved PayNym: a payment code with the user's alias for it (blank when unnamed). */
@Serializable
data class PaynymContact(val id: String, val alias: String, val code: String, val addedAt: Long) {
    /** The alias, or the code's cosmic handle when the alias is blank. */
    val displayName: String get() = alias.ifBlank { PaynymName.cosmic(code) }
}
