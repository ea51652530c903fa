package com.dalvitor.pyblock.data.chain

import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Domain rules for the chain separation. Pure: strings in, strings out,
 * no Android dependency.
 *
 * The chain travels as a bare code (`btc` | `b2b`) on every surface;
 * display names (`bitcoin` | `blake2b`) appear only in the request URI
 * schemes and inside profile files.
 */
object ChainTags {
    // Tags travel as bare codes (`btc` | `b2b`) on the wire and in
    // re-emitted URIs alike
    const val BTC = "btc"
    const val B2B = "b2b"
    const val OWN = BTC
    const val LEGACY = "legacy"
    const val UNKNOWN = "unknown"
    const val INVALID = "invalid"

    private fun isHexDigitAscii(c: Char): Boolean =
        c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'

    fun percentDecode(s: String): String {
        if ('%' !in s) return s
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            // A '%' not followed by two hex digits is copied literally. Bytes are collected first
            // and decoded as UTF-8 at the end, so multi-byte escapes like %C3%A9 join into one
            // character.
            if (s[i] == '%' && i + 2 < s.length && isHexDigitAscii(s[i + 1]) && isHexDigitAscii(s[i + 2])) {
                out.write(s.substring(i + 1, i + 3).toInt(16))
                i += 3
            } else {
                out.write(s[i].toString().toByteArray(Charsets.UTF_8))
                i += 1
            }
        }
        return out.toString("UTF-8")
    }

    /**
     * Parts without '=' are dropped, and an empty query yields no pairs. Only values are
     * percent-decoded; keys are compared raw.
     */
    fun query(qs: String): List<Pair<String, String>> = qs.split("&").mapNotNull { part ->
        val eq = part.indexOf('=')
        if (eq < 0) null else Pair(part.substring(0, eq), percentDecode(part.substring(eq + 1)))
    }

    /** The single `c` value, or [INVALID] when the bag has more than one or the value is unknown */
    fun tagOf(params: List<Pair<String, String>>): String? {
        // Returns null when `c` is absent. Duplicates and unknown codes give INVALID, and that is
        // not the same as null.
        val c = params.filter { it.first == "c" }.map { it.second }
        if (c.isEmpty()) return null
        if (c.size > 1 || c[0] !in setOf(BTC, B2B)) return INVALID
        return c[0]
    }

    // 1. Provenance, chat/rail ────────────────────────────────────────

    // Profile JSON carries chain names ("bitcoin"/"blake2b"), which map
    // to the codes of the other surfaces
    private val chainName = mapOf(BTC to "bitcoin", B2B to "blake2b")

    enum class ProfileState(val wire: String) {
        OURS("ours"), OTHER("other"), UNKNOWN("unknown"), NONE("none"),
    }

    data class ProfilePay(
        val state: ProfileState,
        val address: String? = null,
        val paycode: String? = null,
        val scanPaycode: String? = null,
    )

    // Per chain: the address field and the paycode field of a profile file
    private val fields = mapOf(
        BTC to ("btc" to "paynym"),
        B2B to ("b2b" to "b2b_paynym"),
    )

    private val json = Json { ignoreUnknownKeys = true; isLenient = false }

    private fun profileReadS(obj: JsonObject, name: String): String? {
        val primitive = obj[name] as? JsonPrimitive ?: return null
        return if (primitive.isString) primitive.content.takeIf { it.isNotEmpty() } else null
    }

    private fun profileReadPm(obj: JsonObject, name: String): String? =
        profileReadS(obj, name)?.takeIf { it.startsWith("PM") }

    fun profileRead(content: String, own: String = OWN): ProfilePay {
        val data = runCatching { json.parseToJsonElement(content) }.getOrNull() as? JsonObject
            ?: return ProfilePay(ProfileState.NONE)
        if ("chain" in data) {
            val chain = (data["chain"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.let { if (it == "bitcoin") BTC else if (it == "blake2b") B2B else null }
            // A chain field that is not a string, or names an unknown chain, reads as OTHER, the
            // same as a foreign chain.
            if (chain != own) return ProfilePay(ProfileState.OTHER)
            val (addrName, pmName) = fields.getValue(own)
            val address = profileReadS(data, addrName)
            val paynym = profileReadPm(data, pmName)
            if (address == null && paynym == null) return ProfilePay(ProfileState.NONE)
            return ProfilePay(ProfileState.OURS, address = address, paycode = paynym, scanPaycode = paynym)
        }
        // No chain field: only the paycode for scanning is surfaced
        val address = profileReadS(data, BTC)
        val paynym = profileReadPm(data, "paynym")
        if (address == null && paynym == null) return ProfilePay(ProfileState.NONE)
        return ProfilePay(ProfileState.UNKNOWN, address = null, paycode = null, scanPaycode = paynym)
    }

    /** Chain-qualified logical fields for profile writes: `chain` always, address and paycode only when non-empty */
    fun profileWrite(own: String, address: String?, paycode: String?): List<Pair<String, String>> {
        val (addrName, pmName) = fields.getValue(own)
        // getValue throws for an own code other than btc or b2b.
        val rows = mutableListOf<Pair<String, String>>("chain" to chainName.getValue(own))
        if (!address.isNullOrEmpty()) rows.add(addrName to address)
        if (!paycode.isNullOrEmpty()) rows.add(pmName to paycode)
        return rows
    }

    // 2. Requests ─────────────────────────────────────────────────────

    enum class Decision(val wire: String) { PAY("pay"), ASK("ask"), REFUSE("refuse") }
    enum class Where { CHAT, SCAN }

    data class Request(val chain: String, val address: String, val sats: Long)

    // At most eight whole digits and eight decimals
    private val AMOUNT = Regex("[0-9]{1,8}(\\.[0-9]{1,8})?")

    /** A missing `c` reads as [UNKNOWN]; out-of-vocabulary codes read as [INVALID] */
    fun parseRequest(text: String): Request? {
        val t = text.trim()
        val chain: String
        val body: String
        when {
            // The scheme match ignores case. Both schemes are 8 characters, so one substring
            // offset serves both.
            t.lowercase().startsWith("bitcoin:") -> { chain = BTC; body = t.substring(8) }
            t.lowercase().startsWith("blake2b:") -> { chain = B2B; body = t.substring(8) }
            else -> return null
        }
        val qpos = body.indexOf('?')
        val address = if (qpos >= 0) body.substring(0, qpos) else body
        val qs = if (qpos >= 0) body.substring(qpos + 1) else ""
        if (address.isEmpty()) return null
        val params = if (qs.isNotEmpty()) query(qs) else emptyList()
        val c = tagOf(params)
        val tag = when (chain) {
            // A blake2b: URI may only carry c=b2b or no c. A bitcoin: URI keeps a declared b2b
            // tag, so it reaches requestDecision as b2b.
            B2B -> if (c == null || c == B2B) B2B else INVALID
            else -> when (c) {
                null -> UNKNOWN
                BTC -> BTC
                B2B -> B2B
                else -> INVALID
            }
        }
        val amounts = params.filter { it.first == "amount" }.map { it.second }
        var sats = 0L
        /**
         * A repeated or malformed amount leaves sats at 0. For example, "1.5" gives 1 *
         * 100_000_000 + 50_000_000 = 150_000_000. Eight whole digits cannot overflow Long.
         */
        if (amounts.size == 1 && AMOUNT.matches(amounts[0])) {
            val whole = amounts[0].substringBefore('.')
            val frac = if (amounts[0].contains('.')) amounts[0].substringAfter('.') else ""
            val candidate = whole.toLong() * 100_000_000L +
                (frac + "00000000").substring(0, 8).toLong()
            // Anything above 21,000,000 coins is treated as no amount.
            sats = if (candidate <= 2100_000_000_000_000L) candidate else 0
        }
        return Request(tag, address, sats)
    }

    fun requestDecision(chain: String, own: String = OWN, where: Where): Decision = when (chain) {
        own -> Decision.PAY
        // An untagged request asks in chat but pays on scan. INVALID and the other chain are
        // refused.
        UNKNOWN -> if (where == Where.CHAT) Decision.ASK else Decision.PAY
        else -> Decision.REFUSE
    }

    /** True exactly where the wallet would refuse, the scan-to-paste case */
    fun refusedForScan(raw: String, own: String = OWN): Boolean {
        val req = parseRequest(raw) ?: return false
        return requestDecision(req.chain, own, Where.SCAN) == Decision.REFUSE
    }

    /** A request URI stamped with the own chain tag */
    fun requestWrite(own: String, address: String, sats: Long): String {
        val scheme = if (own == BTC) "bitcoin:" else "blake2b:"
        val params = if (sats > 0) "?amount=${coins(sats)}&c=" else "?c="
        return scheme + address + params + own
    }

    /** Whole coins for a decimal amount string, eight decimals max */
    fun coins(sats: Long): String {
        val whole = sats / 100_000_000L
        val frac = sats % 100_000_000L
        if (frac == 0L) return whole.toString()
        // Zero-padded to eight digits, then trailing zeros are stripped. 150_000_000 gives "1.5",
        // and 1 gives "0.00000001".
        val digits = String.format(Locale.US, "%08d", frac).trimEnd('0')
        return "$whole.$digits"
    }

    // 3. Receipts ─────────────────────────────────────────────────────

    // A receipt needs exactly one full 64-hex txid
    data class Receipt(val chain: String, val txid: String)

    private val HEX64 = Regex("[0-9a-fA-F]{64}")

    fun parseReceipt(text: String): Receipt? {
        val t = text.trim()
        if (!t.startsWith("pyblock:paid?")) return null
        val params = query(t.removePrefix("pyblock:paid?"))
        val txs = params.filter { it.first == "txid" }.map { it.second }
        if (txs.size != 1 || !HEX64.matches(txs[0])) return null
        val c = tagOf(params)
        /**
         * The txid is normalised to lower case. An INVALID tag is kept, so receiptShown rejects
         * it.
         */
        return Receipt(c ?: UNKNOWN, txs[0].lowercase())
    }

    fun receiptShown(chain: String, own: String = OWN): Boolean =
        chain == own || chain == UNKNOWN

    /** True for a receipt of another chain, or a malformed one tagged with another chain */
    fun isForeignReceipt(text: String, own: String = OWN): Boolean {
        val t = text.trim()
        if (!t.startsWith("pyblock:paid?")) return false
        val receipt = parseReceipt(t)
        if (receipt == null) {
            val c = tagOf(query(t.removePrefix("pyblock:paid?")))
            // Any `c` other than own counts as foreign here, INVALID included. An untagged
            // malformed receipt does not.
            return c != null && c != own
        }
        return !receiptShown(receipt.chain, own)
    }

    /** A receipt URI stamped with the own chain tag */
    fun receiptWrite(own: String, txid: String, sats: Long?, from: String? = null): String {
        var out = "pyblock:paid?txid=$txid"
        // The amount is written as the raw integer, unlike requestWrite, which writes whole coins.
        if (sats != null) out += "&amount=$sats"
        if (!from.isNullOrEmpty()) out += "&from=$from"
        out += "&c=$own"
        return out
    }

    // 4. Hello and contacts ───────────────────────────────────────────

    data class Hello(val chain: String, val code: String?)

    fun parseHello(text: String): Hello? {
        val t = text.trim()
        if (!t.startsWith("pyblock:hello?")) return null
        val params = query(t.removePrefix("pyblock:hello?"))
        val names = params.map { it.first }
        /**
         * Repeated parameter names invalidate the hello, so toMap below never silently keeps only
         * the last value.
         */
        if (names.size != names.toSet().size) return Hello(INVALID, null)
        val map = params.toMap()
        if ("v" in map) {
            if (map["v"] != "2") return Hello(INVALID, null)
            val c = tagOf(params)
            val code = map["pm"]
            if (c == null || c !in setOf(BTC, B2B) || code.isNullOrEmpty() || !code.startsWith("PM")) {
                return Hello(INVALID, null)
            }
            return Hello(c, code)
        }
        // No version: the old form. Without `c` it reads as LEGACY;
        // with `c` it is malformed.
        val code1 = map["code"]
        /**
         * The legacy form uses `code` rather than `pm`. Any `c` there makes it INVALID.
         */
        if ("c" in map || code1 == null || !code1.startsWith("PM")) {
            return Hello(INVALID, null)
        }
        return Hello(LEGACY, code1)
    }

    /** The code a decoded hello may store, or null when it is dropped */
    fun helloAccept(h: Hello?, own: String = OWN): String? {
        if (h == null) return null
        if (h.chain == own) return h.code
        // On btc a legacy hello is dropped. INVALID hellos never match own, so they are always
        // dropped.
        if (own == B2B && h.chain == LEGACY) return h.code // legacy hellos count as own on b2b
        return null
    }

    /** A hello URI stamped with the own chain tag */
    fun helloWrite(own: String, code: String): String = "pyblock:hello?v=2&c=$own&pm=$code"

    // 5. Mesh envelopes ───────────────────────────────────────────────

    enum class MeshAction(val wire: String) { ACCEPT("accept"), WRONG_CHAIN("wrong_chain"), IGNORE("ignore") }

    private val MESH_KINDS = setOf("txrelay", "txack", "addr", "payreq")

    /** The dispatch act for a mesh envelope, ledger-relevant fields only */
    fun meshParse(text: String, own: String = OWN): MeshAction {
        // Unlike the other parsers, mesh text is not trimmed.
        if (!(text.startsWith("pyblock:") && text.contains('?'))) return MeshAction.IGNORE
        val body = text.removePrefix("pyblock:")
        val kind = body.substringBefore('?')
        val qs = body.substringAfter('?')
        if (kind !in MESH_KINDS) return MeshAction.IGNORE
        val params = query(qs)
        val names = params.map { it.first }
        if (names.size != names.toSet().size) return MeshAction.IGNORE
        val map = params.toMap()
        val c: String?
        when (map["v"]) {
            "1" -> c = if (own == B2B && "c" !in map) B2B else INVALID
            "2" -> c = when (map["c"]) { BTC -> BTC; B2B -> B2B; else -> INVALID }
            else -> return MeshAction.IGNORE
        }
        if (c == INVALID) return MeshAction.IGNORE
        if (c == own) return MeshAction.ACCEPT
        // Only a relayed tx from the other chain gets a wrong-chain answer; other kinds from that
        // chain are dropped silently.
        return if (kind == "txrelay") MeshAction.WRONG_CHAIN else MeshAction.IGNORE
    }

    /** A mesh envelope URI stamped with the own chain tag */
    fun meshWrite(own: String, kind: String, rest: String): String = "pyblock:$kind?v=2&c=$own&$rest"

    /** The standard wrong-chain rejection ack, with a percent-encoded reason */
    fun wrongChainAck(txChain: String, txid: String): String =
        "pyblock:txack?v=2&c=$txChain&id=$txid&status=rejected&reason=wrong%20chain"

    // 6. Sighash policy ───────────────────────────────────────────────

    // BTC refuses sighash type 33 on any input. B2B needs a sighash on
    // every input, and every one of them must be 33.

    /** Per input sighash types, or null when the tx cannot be read */
    fun sighashTypes(raw: ByteArray): List<List<Int>>? {
        class Reader(private val bytes: ByteArray) {
            var index = 0
            fun skip(n: Long): Boolean {
                if (n < 0 || index + n > bytes.size) return false
                index += n.toInt()
                return true
            }
            fun skip(n: Int): Boolean = skip(n.toLong())
            fun take(n: Int): ByteArray? {
                if (n < 0 || n > bytes.size - index) return null
                val slice = bytes.copyOfRange(index, index + n)
                index += n
                return slice
            }
            fun varint(): Int? {
                if (index >= bytes.size) return null
                val prefix = bytes[index].toInt() and 0xff
                index += 1
                // A prefix below 0xfd is the value itself. The 2-, 4- and 8-byte forms are
                // little-endian.
                val width = when (prefix) { 0xfd -> 2; 0xfe -> 4; 0xff -> 8; else -> return prefix }
                if (index + width > bytes.size) return null
                var value = 0L
                for (i in 0 until width) value = value or (bytes[index + i].toLong() and 0xffL shl (8 * i))
                index += width
                // Lengths above Int.MAX_VALUE fail here, so later skip/take calls never see a
                // truncated count.
                if (value !in 0..Int.MAX_VALUE) return null // over the Int range
                return value.toInt()
            }
        }
        val r = Reader(raw)
        if (!r.skip(4)) return null // version
        var segwit = false
        // A zero byte followed by 0x01 right after the version marks the segwit layout. Witness
        // stacks are then read per input after the outputs.
        if (r.index + 1 < raw.size && raw[r.index].toInt() == 0 && raw[r.index + 1].toInt() == 1) {
            segwit = true
            r.skip(2)
        }
        val nIn = r.varint() ?: return null
        if (nIn <= 0) return null // at least one input
        val scripts = mutableListOf<ByteArray>()
        repeat(nIn) {
            if (!r.skip(36)) return null // outpoint
            val slen = r.varint() ?: return null
            scripts.add(r.take(slen) ?: return null)
            if (!r.skip(4)) return null // sequence
        }
        val nOut = r.varint() ?: return null
        repeat(nOut) {
            if (!r.skip(8)) return null // value
            val slen = r.varint() ?: return null
            if (!r.skip(slen)) return null
        }
        val witnesses = MutableList(nIn) { mutableListOf<ByteArray>() }
        if (segwit) {
            for (i in 0 until nIn) {
                val nItems = r.varint() ?: return null
                repeat(nItems) {
                    val wlen = r.varint() ?: return null
                    witnesses[i].add(r.take(wlen) ?: return null)
                }
            }
        }
        // Trailing bytes after the locktime make the whole tx unreadable, as does any short read.
        if (!(r.skip(4) && r.index == raw.size)) return null // locktime, exact end
        return (0 until nIn).map { i ->
            val pieces = if (witnesses[i].isEmpty()) pushes(scripts[i]) ?: emptyList() else witnesses[i]
            // The last byte of each piece is the sighash type and the rest must be strict DER.
            // Pieces under 9 bytes, or failing DER, such as pubkeys or scripts, are not counted.
            pieces.filter { it.size >= 9 && isStrictDer(it.copyOf(it.size - 1)) }.map { it.last().toInt() and 0xff }
        }
    }

    fun sighashOk(rawHex: String, own: String = OWN): Boolean {
        val rawBytes = hex(rawHex) ?: return false
        val types = sighashTypes(rawBytes) ?: return false
        // On btc, inputs without any signature pass; only a 33 anywhere fails. On b2b, every input
        // needs at least one sighash and all of them must be 33.
        if (own == BTC) {
            if (types.any { input -> input.any { it == 33 } }) return false
        } else {
            for (input in types) {
                if (input.isEmpty()) return false // every input must carry a sighash
                if (input.any { it != 33 }) return false
            }
        }
        return true
    }

    fun isStrictDer(sig: ByteArray): Boolean {
        val n = sig.size
        if (n < 8 || n > 72) return false
        if (sig[0].toInt() != 0x30) return false
        if ((sig[1].toInt() and 0xff) != n - 2) return false
        val lr = sig[3].toInt() and 0xff
        // Bounds check before sig[lr + 5] is read. After the next check, lr + ls + 6 == n keeps
        // every later index in range.
        if (lr + 5 >= n) return false
        val ls = sig[lr + 5].toInt() and 0xff
        if (lr + ls + 6 != n) return false
        if (sig[2].toInt() != 0x02) return false
        if (lr == 0) return false
        // R and S must not be negative, and must not carry a leading zero unless the next byte has
        // its high bit set.
        if ((sig[4].toInt() and 0x80) != 0) return false
        if (lr > 1 && sig[4].toInt() == 0 && (sig[5].toInt() and 0x80) == 0) return false
        if (sig[lr + 4].toInt() != 0x02) return false
        if (ls == 0) return false
        if ((sig[lr + 6].toInt() and 0x80) != 0) return false
        if (ls > 1 && sig[lr + 6].toInt() == 0 && (sig[lr + 7].toInt() and 0x80) == 0) return false
        return true
    }

    // Data pushes of a push-only script, null when it holds any other opcode
    private fun pushes(s: ByteArray): List<ByteArray>? {
        val out = mutableListOf<ByteArray>()
        var i = 0
        while (i < s.size) {
            val op = s[i].toInt() and 0xff
            i += 1
            val n = when {
                op == 0 -> 0
                op in 1..75 -> op
                // Opcodes 76 and 77 are PUSHDATA1 and PUSHDATA2; the 2-byte length is
                // little-endian. PUSHDATA4 and every other opcode end up in the else branch and
                // reject the script.
                op == 76 -> { if (i >= s.size) return null; val v = s[i].toInt() and 0xff; i += 1; v }
                op == 77 -> {
                    if (i + 1 >= s.size) return null
                    val v = (s[i].toInt() and 0xff) or ((s[i + 1].toInt() and 0xff) shl 8); i += 2; v
                }
                else -> return null // any other opcode
            }
            if (n > s.size - i) return null
            out.add(s.copyOfRange(i, i + n))
            i += n
        }
        return out
    }

    /** Hex decode: null on odd length or a pair that does not parse as hex */
    fun hex(s: String): ByteArray? {
        if (s.length % 2 != 0) return null
        return runCatching {
            ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        }.getOrNull()
    }

    // 7. PayJoin dialect ──────────────────────────────────────────────

    enum class PayJoinDecision(val wire: String) { ACCEPT("accept"), ASK("ask"), REFUSE("refuse") }

    /** Namespace of a `pyblock:pj…-` URI, null for non-PayJoin content */
    fun payjoinNamespace(text: String): String? = when {
        text.startsWith("pyblock:pjb-") -> B2B
        text.startsWith("pyblock:pj-") -> BTC
        else -> null
    }

    fun payjoinPrefix(tag: String): String = if (tag == B2B) "pyblock:pjb-" else "pyblock:pj-"

    /** Chain of a PayJoin message from its namespace and its `c` tag */
    fun payjoinChain(text: String): String? {
        val tag = payjoinNamespace(text) ?: return null
        val q = text.indexOf('?')
        val params = if (q < 0) emptyList() else query(text.substring(q + 1))
        val c = tagOf(params)
        return when (tag) {
            // In the pj- namespace a b2b tag reads as INVALID, unlike bitcoin: request URIs.
            B2B -> if (c == null || c == B2B) B2B else INVALID
            else -> when (c) {
                null -> UNKNOWN
                BTC -> BTC
                else -> INVALID
            }
        }
    }

    fun payjoinDecision(chain: String, own: String = OWN): PayJoinDecision = when (chain) {
        own -> PayJoinDecision.ACCEPT
        UNKNOWN -> PayJoinDecision.ASK
        else -> PayJoinDecision.REFUSE
    }

    /** The abort to echo back for a message this wallet will not receive, null when none is due */
    fun payjoinRefusal(text: String, own: String = OWN): String? {
        val tag = payjoinNamespace(text) ?: return null
        val chain = payjoinChain(text) ?: return null
        val prefix = payjoinPrefix(tag) + "req?"
        // Only `req` messages get a refusal, and only when the first `id` is 16 to 64 ASCII
        // letters or digits.
        if (!text.startsWith(prefix)) return null
        val params = query(text.substring(prefix.length))
        val id = params.firstOrNull { it.first == "id" }?.second ?: return null
        if (id.length !in 16..64 || !id.all { it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z' }) return null
        val reason = when (payjoinDecision(chain, own)) {
            PayJoinDecision.ACCEPT -> return null
            // An untagged message is answered with update_required instead of a chain mismatch.
            PayJoinDecision.ASK -> "update_required"
            // Only declared tags are echoed back. Garbage stays silent.
            PayJoinDecision.REFUSE -> {
                if (chain != BTC && chain != B2B) return null
                // The abort uses the namespace the message arrived in and names the chain it
                // declared.
                return payjoinPrefix(tag) + "abort?id=$id&reason=wrong_chain&c=$chain"
            }
        }
        return payjoinPrefix(tag) + "abort?id=$id&reason=$reason"
    }
}
