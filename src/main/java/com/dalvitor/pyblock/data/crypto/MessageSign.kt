package com.dalvitor.pyblock.data.crypto

import fr.acinq.secp256k1.Secp256k1
import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * Bitcoin signed messages ("Bitcoin Signed Message:\n" prefix, double SHA-256): the 65-byte
 * recoverable signature in base64, header 27 + recovery id, + 4 for a compressed key (BIP137 adds
 * 8 or 12 for P2SH-P2WPKH and P2WPKH signers).
 */
object MessageSign {
    private val secp: Secp256k1 by lazy { Secp256k1.get() }
    private val PREFIX = "Bitcoin Signed Message:\n".toByteArray(Charsets.UTF_8)

    /** Base64 signature of [message] by the key of [wif], or null when the WIF is not valid. */
    fun sign(message: String, wif: String): String? {
        val (key, compressed) = VanityCrypto.decodeWif(wif.trim()) ?: return null
        val hash = messageHash(message)
        val sig = secp.sign(hash, key)
        val pub = secp.pubkeyCreate(key)
        // The signature carries no recovery id: find the one that gives back our own key.
        val recId = (0..3).first { id ->
            runCatching { secp.ecdsaRecover(sig, hash, id).contentEquals(pub) }.getOrDefault(false)
        }
        val header = 27 + recId + if (compressed) 4 else 0
        return Base64.getEncoder().encodeToString(byteArrayOf(header.toByte()) + sig)
    }

    /** True when [signature] over [message] recovers a key whose address is [address]. */
    fun verify(address: String, message: String, signature: String): Boolean {
        val raw = runCatching { Base64.getDecoder().decode(signature) }.getOrNull() ?: return false
        if (raw.size != 65) return false
        val header = raw[0].toInt() and 0xFF
        if (header !in 27..42) return false
        val recovered = runCatching {
            secp.ecdsaRecover(raw.copyOfRange(1, 65), messageHash(message), (header - 27) and 3)
        }.getOrNull() ?: return false
        val compressed = header >= 31
        val pub = if (compressed) secp.pubKeyCompress(recovered) else recovered
        // Signers disagree on the header of segwit signatures (BIP137 vs 31..34), so any
        // compressed-key signature is matched against each address form of its key.
        val candidates = buildList {
            add(VanityCrypto.p2pkhAddress(pub))
            if (compressed) addAll(BitcoinCrypto.segwitAddresses(pub))
        }
        return address.trim() in candidates
    }

    private fun messageHash(message: String): ByteArray {
        val m = message.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        out.write(varInt(PREFIX.size.toLong())); out.write(PREFIX)
        out.write(varInt(m.size.toLong())); out.write(m)
        return VanityCrypto.sha256(VanityCrypto.sha256(out.toByteArray()))
    }

    private fun varInt(n: Long): ByteArray = when {
        n < 0xFD -> byteArrayOf(n.toByte())
        n <= 0xFFFF -> byteArrayOf(0xFD.toByte(), n.toByte(), (n ushr 8).toByte())
        else -> byteArrayOf(0xFE.toByte(), n.toByte(), (n ushr 8).toByte(), (n ushr 16).toByte(), (n ushr 24).toByte())
    }
}
