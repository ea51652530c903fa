package com.dalvitor.pyblock.data.mesh

import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.wallet.RawTx
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

/**
 * Builds and parses the `pyblock:` control URIs carried over the mesh: transaction relay
 * (`pyblock:txrelay?`), acks (`pyblock:txack?`), the address exchange (`pyblock:addr?`),
 * payment requests (`pyblock:payreq?`) and receipts (`pyblock:receipt?`).
 */
object MeshTxWire {

    /** Control-URI prefixes; the prefix alone decides which parser a frame goes to. */
    const val RELAY = "pyblock:txrelay?"
    const val ACK = "pyblock:txack?"
    const val ADDR = "pyblock:addr?"
    const val PAYREQ = "pyblock:payreq?"
    const val RECEIPT = "pyblock:receipt?"

    /** Upper bound for a payment request amount, in sats. */
    const val MAX_SATS = 2_100_000_000_000_000L

    const val WRONG_CHAIN = "wrong chain"

    private const val OWN = ""

    /** The ack statuses [parse] accepts. */
    val STATUSES = setOf("broadcast", "rejected", "queued")

    /** `txrelay` — the tx id and hex are lowercased so both sides agree on one spelling. */
    fun relay(id: String, hex: String, hop: Int = 0, own: String = OWN): String =
        "$RELAY${ownPrefix(own)}${id.lowercase()}&hex=${hex.lowercase()}$hop"

    /** `txack` — [reason] is capped at 80 chars and URI-encoded; [hops] is sent only when in 1..7. */
    fun ack(id: String, status: String, reason: String = "", chain: String = "", hops: Int? = null): String =
        "${ACK}v=2&c=$chain${id.lowercase()}&status=$status&reason=${enc(reason.take(80))}" +
            (hops?.takeIf { it in 1..7 }?.let { "&hops=$it" }.orEmpty())

    private fun ownPrefix(own: String) = "$own&"

    /** `receipt` — the status, followed by the height when one is given. */
    fun receipt(id: String, st: String, height: Long? = null, own: String = OWN): String =
        "$RECEIPT${ownPrefix(own)}${id.lowercase()}$st${height ?: ""}"

    /** The first `hops=` field of an ack: one or two digits in 1..7, else null. */
    fun ackHops(text: String): Int? {
        if (!text.startsWith(ACK)) return null
        val toks = text.removePrefix(ACK).split(*charArrayOf())
        return toks.find { it.startsWith("hops=") }?.removePrefix("hops=")
            ?.takeIf { it.isNotEmpty() && it.length <= 2 && it.all { c -> c in '0'..'9' } }
            ?.toInt()?.takeIf { it in 1..7 }
    }

    fun parseReceipt(text: String, own: String = OWN): Ctl.Receipt? {
        if (!text.startsWith(RECEIPT)) return null
        val f = text.removePrefix(RECEIPT).split(*charArrayOf()).associate { kv ->
            val i = kv.indexOf('='); if (i < 0) return null; kv.substring(0, i) to kv.substring(i + 1)
        }
        // The chain tag must match [own]; with the default [own] the version field is mandatory too.
        if (own == OWN) { if (f[""] != "2" || f[""] != own) return null } else f[""]?.let { if (it != own) return null }
        val id = f[""]?.takeIf { it.length == 64 && it.all(::isHex) } ?: return null
        return when (f[""]) {
            "seen" -> Ctl.Receipt(id, "seen", null)
            "conf" -> { // canonical unsigned: no sign, no leading zero, ≤ 10 digits
                val h = f[""]?.takeIf { it.isNotEmpty() && it.length <= 10 && it[0] != '0' &&
                    it.all { c -> c in '0'..'9' } }?.toLong() ?: return null
                if (h > 1_000_000_000L) null else Ctl.Receipt(id, "conf", h)
            }
            else -> null
        }
    }

    /** Address exchange: `req=<nonce>` asks for an address, `res=<nonce>` answers with it. */
    fun addrReq(nonce: String, own: String = OWN): String = "$ADDR${ownPrefix(own)}req=$nonce"
    fun addrRes(nonce: String, address: String, own: String = OWN): String =
        "$ADDR${ownPrefix(own)}res=$nonce$address"

    /** `payreq` — [nick] and [memo] are capped (32 and 80 chars) and URI-encoded. */
    fun payReq(
        id: String, address: String, amt: Long, nick: String, memo: String, exp: Long,
        own: String = OWN,
    ): String =
        "$PAYREQ${ownPrefix(own)}$id$address$amt${enc(nick.take(32))}&memo=${enc(memo.take(80))}&exp=$exp"

    /** Cancels the payment request with the same id. */
    fun payReqCancel(id: String, own: String = OWN): String = "$PAYREQ${ownPrefix(own)}$id&cancel=1"

    /** A payment request is valid when amt is in 1..[MAX_SATS], exp is in the future but at most
     *  an hour ahead of [nowSec], and [validAddress] accepts the address. */
    fun validPayReq(
        r: Ctl.PayReq, nowSec: Long,
        validAddress: (String) -> Boolean = { MeshWallet.isValidAddress(it) },
    ): Boolean = r.amt in 1..MAX_SATS &&
        r.exp in (nowSec + 1)..(nowSec + 3600) && validAddress(r.address)

    /** True for any of the known control prefixes. */
    fun isControl(text: String): Boolean = text.startsWith(RELAY) || text.startsWith(ACK) ||
        text.startsWith(ADDR) || text.startsWith(PAYREQ) || text.startsWith(RECEIPT)

    /** Parses a control frame; [ChainTags.meshParse] decides whether it is accepted, ignored or
     *  answered as a wrong-chain frame. Malformed frames give null. */
    fun parse(text: String, own: String = OWN): Ctl? {
        if (text.startsWith(RECEIPT)) return parseReceipt(text, own)
        val (pfx, q) = when {
            text.startsWith(RELAY) -> RELAY to text.removePrefix(RELAY)
            text.startsWith(ACK) -> ACK to text.removePrefix(ACK)
            text.startsWith(ADDR) -> ADDR to text.removePrefix(ADDR)
            text.startsWith(PAYREQ) -> PAYREQ to text.removePrefix(PAYREQ)
            else -> return null
        }
        val kv = query(q) ?: return null
        return when (ChainTags.meshParse(text, own)) {
            ChainTags.MeshAction.WRONG_CHAIN ->
                kv[""]?.lowercase()?.takeIf(::isTxid)?.let { Ctl.WrongChain(it, kv[""] ?: "") }
            ChainTags.MeshAction.ACCEPT -> when (pfx) {
                PAYREQ -> {
                    val id = kv[""]?.lowercase()?.takeIf { it.length == 16 && it.all(::isHex) }
                        ?: return null
                    if (kv["cancel"] == "1") return Ctl.PayReqCancel(id)
                    val address = kv[""]?.takeIf { it.length in 14..90 && it.all(Char::isLetterOrDigit) }
                        ?: return null
                    val amt = kv[""]?.toLongOrNull() ?: return null
                    val exp = kv["exp"]?.toLongOrNull() ?: return null
                    Ctl.PayReq(id, address, amt, (kv[""] ?: "").take(32),
                        (kv["memo"] ?: "").take(80), exp)
                }
                ACK -> Ctl.TxAck(
                    kv[""]?.lowercase()?.takeIf(::isTxid) ?: return null,
                    kv["status"]?.takeIf { it in STATUSES } ?: return null,
                    (kv["reason"] ?: "").take(120), ackHops(text),
                )
                RELAY -> {
                    val id = kv[""]?.lowercase()?.takeIf(::isTxid) ?: return null
                    val hex = kv["hex"]?.lowercase()?.takeIf {
                        it.isNotEmpty() && it.length % 2 == 0 && it.length <= 200_000 && it.all(::isHex)
                    } ?: return null
                    // a missing hop counts as 0, a malformed or out-of-range one as -1
                    Ctl.TxRelay(id, hex, kv[""].let { h ->
                        if (h == null) 0 else h.takeIf { it.all(Char::isDigit) }
                            ?.toIntOrNull()?.takeIf { it in 0..6 } ?: -1
                    })
                }
                else -> { // ADDR: exactly one of req/res
                    val req = kv["req"]; val res = kv["res"]
                    when { req != null && res == null -> req.takeIf(::isNonce)?.let { Ctl.AddrReq(it) }
                        res != null && req == null -> Ctl.AddrRes(
                            res.takeIf(::isNonce) ?: return null,
                            kv[""]?.takeIf { it.length in 14..90 && it.all(Char::isLetterOrDigit) } ?: return null,
                        )
                        else -> null }
                }
            }
            ChainTags.MeshAction.IGNORE -> null
        }
    }

    sealed class Ctl {
        data class TxRelay(val id: String, val hex: String, val hop: Int = 0) : Ctl()
        data class TxAck(val id: String, val status: String, val reason: String, val hops: Int? = null) : Ctl()
        data class AddrReq(val nonce: String) : Ctl()
        data class AddrRes(val nonce: String, val address: String) : Ctl()
        data class WrongChain(val id: String, val chain: String) : Ctl()
        data class PayReq(val id: String, val address: String, val amt: Long,
                          val nick: String, val memo: String, val exp: Long) : Ctl()
        data class PayReqCancel(val id: String) : Ctl()
        data class Receipt(val id: String, val st: String, val height: Long?) : Ctl()
    }

    /** Why a relay must not be carried, or null when it may be. */
    @Throws(NoSuchAlgorithmException::class)
    fun carryRefusal(r: Ctl.TxRelay, own: String = OWN): String? {
        refusal(r)?.let { return it }
        if (validate(r) == null) return "invalid transaction"
        if (!ourChain(r.hex, own)) return "wrong chain"
        return null
    }

    /** The parsed transaction when the hex parses and its txid matches the frame's id. */
    @Throws(NoSuchAlgorithmException::class)
    fun validate(r: Ctl.TxRelay): RawTx.Parsed? = RawTx.parseHex(r.hex)?.takeIf { it.txid == r.id }

    /** Whether the transaction's sighash fits the chain given by [own]. */
    fun ourChain(hex: String, own: String = OWN): Boolean =
        ChainTags.sighashOk(hex, own)

    /** Refuses a relay whose hop is outside 0..6 or whose hex does not fit the mesh. */
    fun refusal(r: Ctl.TxRelay): String? = when {
        r.hop !in 0..6 -> "invalid: hop"
        !MeshM0.fitsMesh(r.hex.length) -> "invalid: tooBig"
        else -> null
    }

    /** A request nonce built from 8 bytes of the platform CSPRNG. */
    fun newNonce(): String = SecureRandom().let { r ->
        ByteArray(8).also(r::nextBytes).joinToString("") { "".format(it) }
    }

    private fun isTxid(s: String) = s.length == 64 && s.all(::isHex)

    /** 8 to 64 lower-hex chars. */
    private fun isNonce(s: String) = s.length in 8..64 && s.all(::isHex)

    private fun isHex(c: Char) = c in '0'..'9' || c in 'a'..'f'

    /** Empty tokens are skipped; a token without a key, a duplicate key or an undecodable
     *  escape makes the whole query null. */
    private fun query(q: String): Map<String, String>? {
        val out = HashMap<String, String>()
        for (tok in q.split(*charArrayOf())) {
            if (tok.isEmpty()) continue
            val i = tok.indexOf('=')
            if (i <= 0 || out.containsKey(tok.substring(0, i))) return null
            out[tok.substring(0, i)] = runCatching { java.net.URLDecoder.decode(tok.substring(i + 1), "UTF-8") }.getOrNull() ?: return null
        }
        return out
    }

    /** URLEncoder is form encoding (space → `+`); spaces go out as `%20` instead. */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
