package com.dalvitor.pyblock.data.crypto

import com.dalvitor.pyblock.data.util.Bech32

/**
 * Key import checks for the wallet screens: a mainnet WIF, optionally with an Electrum-style
 * script prefix ("p2wpkh:K…", "p2wpkh-p2sh:K…", "p2pkh:K…"), the address it spends and the kind of
 * script behind it; and the kind of a mainnet address.
 */
object BitcoinCrypto {
    /** Script kinds of a key prefix, in the names Electrum gives them. */
    private val KINDS = setOf("p2pkh", "p2wpkh", "p2wpkh-p2sh")

    /** True when [wif] is a valid mainnet WIF (segwit prefixes only with a compressed key). */
    fun validateWif(wif: String): Boolean = parse(wif) != null

    /** The address [wif] spends, in the form its [scriptKind] names; throws on an invalid WIF. */
    fun wifToAddress(wif: String): String {
        val (kind, key) = requireNotNull(parse(wif)) { "invalid WIF" }
        val (priv, compressed) = key
        val pub = if (compressed) VanityCrypto.compressedPubkey(priv)!! else VanityCrypto.uncompressedPubkey(priv)!!
        return when (kind) {
            "p2wpkh" -> Bech32.encodeSegwit("bc", 0, VanityCrypto.hash160(pub))
            "p2wpkh-p2sh" -> p2shP2wpkh(pub)
            else -> VanityCrypto.p2pkhAddress(pub)
        }
    }

    /** The script kind of [wif]: its prefix, else "p2pkh" (a bare WIF); throws on an invalid WIF. */
    fun scriptKind(wif: String): String = requireNotNull(parse(wif)) { "invalid WIF" }.first

    /**
     * The kind of a mainnet address ("p2pkh", "p2sh", "p2wpkh", "p2wsh", "p2tr", or "witness_vN"
     * for a later segwit version), or null when it is not one.
     */
    fun validateBitcoinAddress(address: String): String? {
        val a = address.trim()
        if (a.startsWith("bc1", ignoreCase = true)) {
            val w = Bech32.decodeSegwit("bc", a) ?: return null
            return when {
                w.version == 0 && w.program.size == 20 -> "p2wpkh"
                w.version == 0 -> "p2wsh"
                w.version == 1 && w.program.size == 32 -> "p2tr"
                else -> "witness_v${w.version}"
            }
        }
        val p = VanityCrypto.base58CheckDecode(a) ?: return null
        if (p.size != 21) return null
        return when (p[0].toInt()) {
            0x00 -> "p2pkh"
            0x05 -> "p2sh"
            else -> null
        }
    }

    /** The P2SH-P2WPKH and P2WPKH addresses of a compressed public key. */
    internal fun segwitAddresses(pub: ByteArray): List<String> =
        listOf(p2shP2wpkh(pub), Bech32.encodeSegwit("bc", 0, VanityCrypto.hash160(pub)))

    private fun p2shP2wpkh(pub: ByteArray): String =
        VanityCrypto.base58CheckEncode(byteArrayOf(0x05) + VanityCrypto.hash160(byteArrayOf(0x00, 0x14) + VanityCrypto.hash160(pub)))

    /** (kind, (key, compressed)) of a WIF with an optional kind prefix. */
    private fun parse(wif: String): Pair<String, Pair<ByteArray, Boolean>>? {
        val t = wif.trim()
        val kind = t.substringBefore(':', "p2pkh").lowercase()
        if (kind !in KINDS) return null
        val key = VanityCrypto.decodeWif(t.substringAfter(':')) ?: return null
        // A segwit output commits to a compressed key only.
        if (kind != "p2pkh" && !key.second) return null
        return kind to key
    }
}
