/*
 * Stand-in for the Rust side of the native wallet library `bdkffi` (see UniffiLib.kt): the objects its handles
 * point at (keys and descriptors, single-key wallets and their chain data, transaction builders, PSBTs) and the
 * work done on them, with bitcoin-kmp for transactions, scripts, addresses and PSBTs and secp256k1-kmp under it
 * for the curve. Only single-key `pkh(KEY)` / `wpkh(KEY)` descriptors, the only kind the app makes, are known.
 */
package org.pelrador

import fr.acinq.bitcoin.Bitcoin
import fr.acinq.bitcoin.Block
import fr.acinq.bitcoin.ByteVector
import fr.acinq.bitcoin.Crypto
import fr.acinq.bitcoin.OP_PUSHDATA
import fr.acinq.bitcoin.OutPoint as KOutPoint
import fr.acinq.bitcoin.PrivateKey
import fr.acinq.bitcoin.PublicKey
import fr.acinq.bitcoin.Satoshi
import fr.acinq.bitcoin.Script as KScript
import fr.acinq.bitcoin.ScriptWitness
import fr.acinq.bitcoin.SigHash
import fr.acinq.bitcoin.SigVersion
import fr.acinq.bitcoin.Transaction as KTransaction
import fr.acinq.bitcoin.TxIn as KTxIn
import fr.acinq.bitcoin.TxOut as KTxOut
import fr.acinq.bitcoin.psbt.Input as KInput
import fr.acinq.bitcoin.psbt.Psbt as KPsbt
import java.security.SecureRandom

/** A 32-byte hash (txid, block hash) in its internal byte order; shown reversed, as bitcoin shows them. */
internal class Hash32S(val bytes: ByteArray) {
    val hex: String get() = bytes.reversedArray().toHex()
}

internal class AmountS(val sat: Long)
internal class ScriptS(val bytes: ByteArray)
internal class AddressS(val text: String, val script: ByteArray)
internal class FeeRateS(val satPerKwu: Long)
internal class TxS(val tx: KTransaction)
internal object PersisterS

/** A PSBT: signing changes it in place, as the library's does. */
internal class PsbtS(@Volatile var psbt: KPsbt)

internal fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
internal fun String.unhex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/** The genesis block hash of a network, which addresses and the wallet's first checkpoint belong to. */
internal fun chainHash(network: Network) = when (network) {
    Network.BITCOIN -> Block.LivenetGenesisBlock.hash
    Network.TESTNET -> Block.Testnet3GenesisBlock.hash
    Network.TESTNET4 -> Block.Testnet4GenesisBlock.hash
    Network.SIGNET -> Block.SignetGenesisBlock.hash
    Network.REGTEST -> Block.RegtestGenesisBlock.hash
}

/** The address paying [script] on [network], as the library displays it. */
internal fun addressOf(script: ByteArray, network: Network): AddressS? =
    Bitcoin.addressFromPublicKeyScript(chainHash(network), script).let { if (it.isRight) AddressS(it.right!!, script) else null }

/** Parses an address for a network; a failure is the library's AddressParseException. */
internal fun parseAddress(text: String, network: Network): AddressS {
    val r = Bitcoin.addressToPublicKeyScript(chainHash(network), text)
    if (r.isRight) {
        val script = KScript.write(r.right!!)
        return addressOf(script, network) ?: AddressS(text, script)
    }
    // Parsed for another network, or malformed in its own encoding.
    val otherNetwork = Network.values().any { Bitcoin.addressToPublicKeyScript(chainHash(it), text).isRight }
    throw when {
        otherNetwork -> AddressParseException.NetworkValidation()
        text.lowercase().startsWith("bc1") || text.lowercase().startsWith("tb1") || text.lowercase().startsWith("bcrt1") ->
            AddressParseException.Bech32()
        text.isNotEmpty() && text.all { it in BASE58 } -> AddressParseException.Base58()
        else -> AddressParseException.OtherAddressParseErr()
    }
}

private const val BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

// ------------------------------------------------------------------------------------------------ descriptors

/**
 * A single-key descriptor `pkh(KEY)` or `wpkh(KEY)`: KEY is a WIF private key or a hex public key.
 * [pub] is the key as the script commits to it (33 bytes compressed, 65 uncompressed).
 */
internal class DescriptorS(val kind: String, val priv: PrivateKey?, val wif: String?, val pub: ByteArray) {
    val script: ByteArray = when (kind) {
        "wpkh" -> byteArrayOf(0x00, 0x14) + Crypto.hash160(pub)
        else -> byteArrayOf(0x76, 0xa9.toByte(), 0x14) + Crypto.hash160(pub) + byteArrayOf(0x88.toByte(), 0xac.toByte())
    }
    val segwit get() = kind == "wpkh"

    /** The public form with its checksum. */
    override fun toString() = withChecksum("$kind(${pub.toHex()})")

    /** The form holding the private key, when there is one. */
    fun withSecret() = withChecksum("$kind(${wif ?: pub.toHex()})")

    companion object {
        /** Parses [text]; a failure is the library's DescriptorException. */
        fun parse(text: String, networkKind: NetworkKind): DescriptorS {
            val body = text.substringBefore('#')
            if ('#' in text && withChecksum(body) != text) throw DescriptorException.InvalidDescriptorChecksum()
            val m = Regex("""^(pkh|wpkh)\((?:\[[0-9a-fA-F]{8}(?:/[0-9]+['h]?)*])?([^()]+)\)$""").matchEntire(body)
                ?: throw DescriptorException.Generic("unsupported descriptor: only single-key pkh() and wpkh() are known")
            val (kind, key) = m.destructured
            val (priv, wif, pub) = if (key.length == 66 || key.length == 130) {
                val p = runCatching { PublicKey.parse(key.unhex()) }.getOrNull()?.takeIf { it.isValid() }
                    ?: throw DescriptorException.Key("invalid public key")
                Triple(null, null, if (key.length == 66) p.value.toByteArray() else p.toUncompressedBin())
            } else {
                val prefix = if (networkKind == NetworkKind.MAIN) 0x80.toByte() else 0xef.toByte()
                val (k, compressed) = runCatching { PrivateKey.fromBase58(key, prefix) }.getOrNull()
                    ?: throw DescriptorException.Key("invalid private key for this network")
                if (!k.isValid()) throw DescriptorException.Key("private key out of range")
                Triple(k, key, if (compressed) k.publicKey().value.toByteArray() else k.publicKey().toUncompressedBin())
            }
            if (kind == "wpkh" && pub.size != 33) throw DescriptorException.Miniscript("uncompressed keys are not allowed in segwit")
            return DescriptorS(kind, priv, wif, pub)
        }

        private const val INPUT_CHARSET =
            "0123456789()[],'/*abcdefgh@:$%{}IJKLMNOPQRSTUVWXYZ&+-.;<=>?!^_|~ijklmnopqrstuvwxyzABCDEFGH`#\"\\ "
        private const val CHECKSUM_CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
        private val GENERATOR = longArrayOf(0xf5dee51989, 0xa9fdca3312, 0x1bab10e32d, 0x3706b1677a, 0x644d626ffd)

        /** [body] with its BIP 380 checksum appended. */
        fun withChecksum(body: String): String {
            val symbols = mutableListOf<Int>()
            val groups = mutableListOf<Int>()
            for (c in body) {
                val v = INPUT_CHARSET.indexOf(c)
                if (v < 0) throw DescriptorException.Generic("invalid character in descriptor")
                symbols += v and 31
                groups += v shr 5
                if (groups.size == 3) { symbols += groups[0] * 9 + groups[1] * 3 + groups[2]; groups.clear() }
            }
            if (groups.size == 1) symbols += groups[0] else if (groups.size == 2) symbols += groups[0] * 3 + groups[1]
            var chk = 1L
            for (value in symbols + List(8) { 0 }) {
                val top = chk shr 35
                chk = ((chk and 0x7ffffffffL) shl 5) xor value.toLong()
                for (i in 0 until 5) if ((top shr i) and 1L == 1L) chk = chk xor GENERATOR[i]
            }
            chk = chk xor 1L
            return body + "#" + (0 until 8).map { CHECKSUM_CHARSET[((chk shr (5 * (7 - it))) and 31).toInt()] }.joinToString("")
        }
    }
}

// ------------------------------------------------------------------------------------------------ wallets

/** A block a transaction is anchored in. */
internal class AnchorS(val height: Int, val hash: ByteArray, val time: Long)

/** A transaction the wallet knows, confirmed ([anchor]) or seen unconfirmed at [lastSeen]. */
internal class WalletTx(val tx: KTransaction, var anchor: AnchorS?, var lastSeen: Long)

/** What a chain source found: its tip and the wallet's transactions it saw. */
internal class UpdateS(val tipHeight: Int, val tipHash: ByteArray, val txs: List<Pair<KTransaction, AnchorS?>>)

/**
 * A wallet over one single-key descriptor (change goes back to it, as in a single-descriptor BDK wallet), with the
 * transactions a chain source reported and the tip it reported them at.
 */
internal class WalletS(val desc: DescriptorS, val network: Network) {
    val script get() = desc.script
    val txs = LinkedHashMap<String, WalletTx>()
    var tipHeight = 0
    var tipHash: ByteArray = chainHash(network).value.toByteArray()
    val locked = HashSet<String>()

    /** The transactions that stand: confirmed ones, and unconfirmed ones no confirmed transaction conflicts with. */
    @Synchronized
    fun canonical(): List<WalletTx> {
        val confirmedSpends = txs.values.filter { it.anchor != null }
            .flatMap { t -> t.tx.txIn.map { it.outPoint } }.toSet()
        return txs.values.filter { t -> t.anchor != null || t.tx.txIn.none { it.outPoint in confirmedSpends } }
            .sortedWith(compareBy({ it.anchor?.height ?: Int.MAX_VALUE }, { it.lastSeen }))
    }

    /** The wallet's outputs of the standing transactions, each with whether a standing transaction spends it. */
    @Synchronized
    fun outputs(): List<Triple<WalletTx, Int, Boolean>> {
        val c = canonical()
        val spent = c.flatMap { t -> t.tx.txIn.map { it.outPoint } }.toSet()
        return c.flatMap { t ->
            t.tx.txOut.withIndex().filter { it.value.publicKeyScript.contentEquals(script) }
                .map { Triple(t, it.index, KOutPoint(t.tx, it.index.toLong()) in spent) }
        }
    }

    fun unspent() = outputs().filter { !it.third }

    /** An output of a known transaction, whoever it pays. */
    @Synchronized
    fun prevout(op: KOutPoint): KTxOut? = txs[op.txid.toString()]?.tx?.txOut?.getOrNull(op.index.toInt())

    @Synchronized
    fun prevTx(op: KOutPoint): KTransaction? = txs[op.txid.toString()]?.tx

    /** Confirmations of a coinbase before it may be spent. */
    fun immature(t: WalletTx) = t.tx.isCoinbase() && (t.anchor == null || tipHeight - t.anchor!!.height + 1 < 100)

    @Synchronized
    fun apply(u: UpdateS) {
        if (u.tipHeight >= tipHeight) { tipHeight = u.tipHeight; tipHash = u.tipHash }
        for ((tx, anchor) in u.txs) {
            val known = txs.getOrPut(tx.txid.toString()) { WalletTx(tx, anchor, System.currentTimeMillis() / 1000) }
            if (anchor != null) known.anchor = anchor
        }
    }

    /** Forgets the unconfirmed transactions [ids] (txid hex), as the library stops counting an evicted one. */
    @Synchronized
    fun evict(ids: List<String>) = ids.forEach { id -> if (txs[id]?.anchor == null) txs.remove(id) }

    @Synchronized
    fun applyUnconfirmed(tx: KTransaction, lastSeen: Long) {
        val known = txs.getOrPut(tx.txid.toString()) { WalletTx(tx, null, lastSeen) }
        if (known.anchor == null) known.lastSeen = maxOf(known.lastSeen, lastSeen)
    }
}

// ------------------------------------------------------------------------------------------------ signing

/**
 * Signs every input of [psbt] that pays [desc]'s script with its key; returns the PSBT with the signatures added.
 */
internal fun signPsbt(psbt: KPsbt, desc: DescriptorS): KPsbt {
    val key = desc.priv ?: throw SignerException.MissingKey()
    val inputs = psbt.inputs.toMutableList()
    for (i in inputs.indices) {
        val input = inputs[i]
        if (input.scriptSig != null || input.scriptWitness != null) continue
        val utxo = utxoOf(psbt, i) ?: continue
        if (!utxo.publicKeyScript.contentEquals(desc.script)) continue
        // BIP 143 for P2WPKH (its script code is the P2PKH script of the key), legacy for P2PKH.
        val scriptCode = byteArrayOf(0x76, 0xa9.toByte(), 0x14) + Crypto.hash160(desc.pub) + byteArrayOf(0x88.toByte(), 0xac.toByte())
        val version = if (desc.segwit) SigVersion.SIGVERSION_WITNESS_V0 else SigVersion.SIGVERSION_BASE
        val sig = ByteVector(KTransaction.signInput(psbt.global.tx, i, scriptCode, SigHash.SIGHASH_ALL, utxo.amount, version, key))
        // The PSBT keys partial signatures by the compressed key; finalizing finds the form the script commits to.
        val signer = key.publicKey()
        inputs[i] = when (input) {
            is KInput.WitnessInput.PartiallySignedWitnessInput -> input.copy(partialSigs = input.partialSigs + (signer to sig))
            is KInput.NonWitnessInput.PartiallySignedNonWitnessInput -> input.copy(partialSigs = input.partialSigs + (signer to sig))
            else -> continue
        }
    }
    return KPsbt(psbt.global, inputs, psbt.outputs)
}

/** The output input [i] of [psbt] spends, from its witness or non-witness UTXO. */
internal fun utxoOf(psbt: KPsbt, i: Int): KTxOut? {
    val input = psbt.inputs[i]
    input.witnessUtxo?.let { return it }
    val op = psbt.global.tx.txIn[i].outPoint
    return input.nonWitnessUtxo?.takeIf { it.txid == op.txid }?.txOut?.getOrNull(op.index.toInt())
}

/**
 * Finalizes every single-key input that holds its signature (P2PKH: scriptSig; P2WPKH: witness). Returns the PSBT
 * and the errors of the inputs that could not be finalized.
 */
internal fun finalizePsbt(psbt: KPsbt): Pair<KPsbt, List<PsbtFinalizeException>> {
    var p = psbt
    val errors = mutableListOf<PsbtFinalizeException>()
    for (i in p.inputs.indices) {
        val input = p.inputs[i]
        if (input.scriptSig != null || input.scriptWitness != null) continue
        val utxo = utxoOf(p, i)
        val script = utxo?.publicKeyScript?.toByteArray()
        val hash = when {
            script == null -> null
            script.size == 25 && script[0] == 0x76.toByte() -> script.copyOfRange(3, 23)
            script.size == 22 && script[0] == 0.toByte() && script[1] == 0x14.toByte() -> script.copyOfRange(2, 22)
            else -> null
        }
        // The signing key, in the form the script commits to.
        val found = input.partialSigs.entries.firstNotNullOfOrNull { (k, sig) ->
            listOf(k.value.toByteArray(), k.toUncompressedBin()).firstOrNull { hash != null && Crypto.hash160(it).contentEquals(hash) }
                ?.let { it to sig }
        }
        if (hash == null || found == null) {
            errors += PsbtFinalizeException.InputError(if (hash == null) "unsupported input script" else "missing signature", i.toUInt())
            continue
        }
        val (pub, sig) = found
        val r = if (script!!.size == 22) p.finalizeWitnessInput(i, ScriptWitness(listOf(sig, ByteVector(pub))))
        else p.finalizeNonWitnessInput(i, listOf(OP_PUSHDATA(sig), OP_PUSHDATA(pub)))
        if (r.isLeft) errors += PsbtFinalizeException.InputError(r.left.toString(), i.toUInt()) else p = r.right!!
    }
    return p to errors
}

// ------------------------------------------------------------------------------------------------ building

/** A transaction builder's settings; every setter makes a new one, as the library's does. */
internal data class BuilderS(
    val recipients: List<Pair<ByteArray, Long>> = emptyList(),
    val utxos: List<KOutPoint> = emptyList(),
    val foreign: List<Triple<OutPoint, Input, Long>> = emptyList(),
    val unspendable: Set<KOutPoint> = emptySet(),
    val manuallySelectedOnly: Boolean = false,
    val drainWallet: Boolean = false,
    val drainTo: ByteArray? = null,
    val data: ByteArray? = null,
    val satPerKwu: Long = 250,
    val feeAbsolute: Long? = null,
    val untouched: Boolean = false,
)

private val random = SecureRandom()

/** Builds the unsigned PSBT [b] describes for [w]: coin selection largest first, change back to the wallet. */
internal fun finish(b: BuilderS, w: WalletS): KPsbt {
    if (b.recipients.isEmpty() && b.drainTo == null) throw CreateTxException.NoRecipients()
    val mine = w.unspent().filter { !w.immature(it.first) }
        .associateBy { KOutPoint(it.first.tx, it.second.toLong()) }
    for (op in b.utxos) if (op !in mine) throw CreateTxException.UnknownUtxo(op.toString())
    // Inputs: (outpoint, value, weight of the input once satisfied, segwit)
    class In(val op: KOutPoint, val value: Long, val weight: Long, val segwit: Boolean)
    val ownWeight = if (w.desc.segwit) 164L + 108 else 4L * (41 + 1 + 73 + 1 + w.desc.pub.size)
    fun own(op: KOutPoint) = In(op, mine.getValue(op).let { it.first.tx.txOut[it.second].amount.sat }, ownWeight, w.desc.segwit)
    val must = b.utxos.map(::own).toMutableList()
    for ((op, input, satisfaction) in b.foreign) {
        val out = input.witnessUtxo?.let { it.value.toSat().toLong() }
            ?: input.nonWitnessUtxo?.output()?.getOrNull(op.vout.toInt())?.value?.toSat()?.toLong()
            ?: throw CreateTxException.MissingNonWitnessUtxo(op.toString())
        must += In(KOutPoint(fr.acinq.bitcoin.TxId(op.txid.toString()), op.vout.toLong()), out, 164 + satisfaction, input.witnessUtxo != null)
    }
    val candidates = if (b.manuallySelectedOnly) emptyList() else
        mine.keys.filter { it !in b.unspendable && it !in b.utxos && it.toString() !in w.locked }.map(::own)
            .sortedByDescending { it.value }
    if (b.drainWallet) { must += candidates }
    val optional = if (b.drainWallet) emptyList() else candidates
    val changeScript = b.drainTo ?: w.script
    fun outWeight(script: ByteArray) = 4L * (8 + 1 + script.size)
    fun fee(ins: List<In>, outs: List<ByteArray>): Long {
        val weight = 4L * (4 + 4 + 1 + 1) + (if (ins.any { it.segwit }) 2 else 0) +
            ins.sumOf { it.weight } + outs.sumOf { outWeight(it) }
        return b.feeAbsolute ?: ((weight * b.satPerKwu + 999) / 1000)
    }
    val target = b.recipients.sumOf { it.second }
    val chosen = must.toMutableList()
    val available = (must + optional).sumOf { it.value }
    // The data carrier: OP_RETURN and one push of the bytes, paying nothing.
    val dataScript = b.data?.let { d -> byteArrayOf(0x6a) + (if (d.size < 0x4c) byteArrayOf(d.size.toByte()) else byteArrayOf(0x4c, d.size.toByte())) + d }
    val recipientScripts = b.recipients.map { it.first } + listOfNotNull(dataScript)
    fun enough() = chosen.sumOf { it.value } >= target + fee(chosen, recipientScripts) && chosen.isNotEmpty()
    // Draining without recipients spends only what was named: the chosen coins or the whole wallet.
    if (b.recipients.isEmpty() && !b.drainWallet && must.isEmpty()) throw CreateTxException.NoUtxosSelected()
    if (b.recipients.isNotEmpty()) for (c in optional) { if (enough()) break; chosen += c }
    if (chosen.isEmpty()) throw CreateTxException.NoUtxosSelected()
    val inSum = chosen.sumOf { it.value }
    val feeNoChange = fee(chosen, recipientScripts)
    if (inSum < target + feeNoChange) throw CreateTxException.InsufficientFunds((target + feeNoChange).toULong(), available.toULong())
    val change = inSum - target - fee(chosen, recipientScripts + listOf(changeScript))
    val dust = if (changeScript.size == 22) 294L else 546L
    val outs = b.recipients.map { KTxOut(Satoshi(it.second), it.first) }.toMutableList()
    b.recipients.withIndex().firstOrNull { it.value.second < (if (it.value.first.size == 22) 294L else 546L) }?.let {
        throw CreateTxException.OutputBelowDustLimit(it.index.toULong())
    }
    if (dataScript != null) outs += KTxOut(Satoshi(0), dataScript)
    if (change >= dust) outs += KTxOut(Satoshi(change), changeScript)
    else if (b.recipients.isEmpty()) throw CreateTxException.InsufficientFunds((feeNoChange + dust).toULong(), available.toULong())
    if (!b.untouched) outs.shuffle(random)
    val ins = chosen.map { KTxIn(it.op, ByteArray(0), 0xFFFFFFFDL) }
    // Anti-fee-sniping: lock to the wallet's tip, as the library does.
    var psbt = KPsbt(KTransaction(2, ins, outs, w.tipHeight.toLong()))
    for ((i, c) in chosen.withIndex()) {
        val foreign = b.foreign.firstOrNull { it.first.txid.toString() == c.op.txid.toString() && it.first.vout.toLong() == c.op.index }
        val prevTx = foreign?.second?.nonWitnessUtxo?.let { KTransaction.read(it.serialize()) } ?: w.prevTx(c.op)
        val r = when {
            prevTx != null && c.segwit -> psbt.updateWitnessInputTx(prevTx, c.op.index.toInt())
            prevTx != null -> psbt.updateNonWitnessInput(prevTx, c.op.index.toInt())
            else -> foreign!!.second.witnessUtxo!!.let {
                psbt.updateWitnessInput(c.op, KTxOut(Satoshi(it.value.toSat().toLong()), it.scriptPubkey.toBytes()))
            }
        }
        psbt = r.right ?: throw CreateTxException.Descriptor("input $i: ${r.left}")
    }
    return psbt
}
