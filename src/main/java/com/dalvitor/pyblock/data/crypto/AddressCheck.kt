package com.dalvitor.pyblock.data.crypto

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.store.AppStrings
import com.dalvitor.pyblock.data.util.Bech32

/**
 * Recipient address checks for the send, contact and mining-address screens: mainnet Base58
 * (P2PKH, P2SH) and segwit (bech32 / bech32m) addresses.
 */
object AddressCheck {
    private const val BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    /**
     * The canonical form of typed or pasted text: trimmed, inner whitespace (as in the [grouped]
     * form) removed, and an all-upper-case segwit address (as QR codes carry it) lower-cased.
     * Anything else is left as it is, so payment codes and Base58 keep their case.
     */
    fun normalize(raw: String): String {
        val s = raw.filterNot { it.isWhitespace() }
        return if (s.startsWith("BC1") && s == s.uppercase()) s.lowercase() else s
    }

    /** True when [address] is a valid mainnet address. */
    fun isValid(address: String): Boolean = BitcoinCrypto.validateBitcoinAddress(address) != null

    /** [address] in groups of four characters, for reading it aloud or comparing by eye. */
    fun grouped(address: String): String = address.trim().chunked(4).joinToString(" ")

    /**
     * What is wrong with [address], for the line under the field: null while it is empty or when it
     * is valid.
     */
    fun problem(address: String): String? {
        val a = address.trim()
        if (a.isEmpty() || isValid(a)) return null
        val lower = a.lowercase()
        val b58 = VanityCrypto.base58CheckDecode(a)
        val id = when {
            lower.startsWith("tb1") || lower.startsWith("bcrt1") -> R.string.addr_problem_testnet
            // Version bytes of testnet P2PKH (m…, n…) and P2SH (2…).
            b58 != null && b58.size == 21 && (b58[0] == 0x6F.toByte() || b58[0] == 0xC4.toByte()) ->
                R.string.addr_problem_testnet
            lower.startsWith("bc1") -> when {
                a != lower && a != a.uppercase() -> R.string.addr_problem_mixed_case
                Bech32.decodeWords(a) == null -> R.string.addr_problem_checksum
                else -> R.string.addr_problem_unknown
            }
            a[0] in "13" && a.all { it in BASE58 } -> when {
                a.length !in 26..35 -> R.string.addr_problem_length
                b58 == null -> R.string.addr_problem_checksum
                else -> R.string.addr_problem_unknown
            }
            else -> R.string.addr_problem_unknown
        }
        return AppStrings.get(id)
    }
}
