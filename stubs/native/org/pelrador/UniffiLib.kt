/*
 * Stand-in for the native wallet library `bdkffi` (bdk-ffi 3.0.0 through uniffi 0.30), which the bindings in
 * org.pelrador would load with JNA and which can't be had here. This object takes its place: it has every
 * function the bindings call, with the same FFI types, and does the work of those the app's jobs reach.
 */
package org.pelrador

import com.sun.jna.Native
import com.sun.jna.Pointer
import fr.acinq.bitcoin.OutPoint as KOutPoint
import fr.acinq.bitcoin.Transaction as KTransaction
import fr.acinq.bitcoin.TxOut as KTxOut
import fr.acinq.bitcoin.psbt.Psbt as KPsbt
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object UniffiLib {
    /** The cleaner every binding object registers its free action with. */
    internal val CLEANER = UniffiCleaner.create()

    /** A function no job reaches: fails the call with its own name. */
    private fun notStoodIn(name: String): Nothing =
        throw UnsupportedOperationException("bdkffi stand-in: $name is not stood in")

    // ---------------------------------------------------------------- handles: the library's objects, shared by clones

    private val objects = ConcurrentHashMap<Long, Any>()
    private val nextHandle = AtomicLong(2)

    internal fun put(o: Any): Long = nextHandle.getAndAdd(2).also { objects[it] = o }

    @Suppress("UNCHECKED_CAST")
    internal fun <T> obj(h: Long): T = (objects[h] ?: throw IllegalStateException("bdkffi stand-in: no object under handle $h")) as T

    private fun cloneHandle(h: Long) = put(obj(h))
    private fun freeHandle(h: Long) { objects.remove(h) }

    // ---------------------------------------------------------------- calls

    /**
     * Runs the work of a call: an error of the function's own type goes into [status] as the library's Result
     * error does, anything else as a panic with its message.
     */
    private inline fun <T> call(status: UniffiRustCallStatus, zero: T, block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        val own = errorBuf(e)
        status.code = if (own != null) UNIFFI_CALL_ERROR else UNIFFI_CALL_UNEXPECTED_ERROR
        status.error_buf = own ?: FfiConverterString.lower(e.message ?: e.toString())
        zero
    }

    private fun errorBuf(e: Exception): RustBuffer.ByValue? = when (e) {
        is AddressParseException -> FfiConverterTypeAddressParseError.lower(e)
        is AddForeignUtxoException -> FfiConverterTypeAddForeignUtxoError.lower(e)
        is CbfException -> FfiConverterTypeCbfError.lower(e)
        is CreateTxException -> FfiConverterTypeCreateTxError.lower(e)
        is CreateWithPersistException -> FfiConverterTypeCreateWithPersistError.lower(e)
        is DescriptorException -> FfiConverterTypeDescriptorError.lower(e)
        is ExtractTxException -> FfiConverterTypeExtractTxError.lower(e)
        is FeeRateException -> FfiConverterTypeFeeRateError.lower(e)
        is HashParseException -> FfiConverterTypeHashParseError.lower(e)
        is PsbtException -> FfiConverterTypePsbtError.lower(e)
        is PsbtParseException -> FfiConverterTypePsbtParseError.lower(e)
        is SignerException -> FfiConverterTypeSignerError.lower(e)
        is TransactionException -> FfiConverterTypeTransactionError.lower(e)
        else -> null
    }

    private val NONE = RustBuffer.ByValue()

    // Binding objects made on this side, to lower inside records.
    private fun txid(h: fr.acinq.bitcoin.TxId) = Txid(UniffiWithHandle, put(Hash32S(h.value.toByteArray().reversedArray())))
    private fun amount(sat: Long) = Amount(UniffiWithHandle, put(AmountS(sat)))
    private fun script(b: ByteArray) = Script(UniffiWithHandle, put(ScriptS(b)))
    private fun transaction(tx: KTransaction) = Transaction(UniffiWithHandle, put(TxS(tx)))
    private fun blockHash(b: ByteArray) = BlockHash(UniffiWithHandle, put(Hash32S(b)))
    private fun kOutPoint(op: OutPoint) = KOutPoint(fr.acinq.bitcoin.TxId(obj<Hash32S>(op.txid.uniffiCloneHandle()).hex), op.vout.toLong())
    private fun txOut(o: KTxOut) = TxOut(amount(o.amount.sat), script(o.publicKeyScript.toByteArray()))
    private fun hash32(text: String): Hash32S {
        if (text.length != 64 || text.any { it !in "0123456789abcdefABCDEF" }) throw HashParseException.InvalidHexString(text)
        return Hash32S(text.lowercase().unhex().reversedArray())
    }

    // ---------------------------------------------------------------- buffers

    fun ffi_bdkffi_rustbuffer_alloc(size: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        RustBuffer.create(size.toULong(), size.toULong(), Pointer(Native.malloc(maxOf(size, 1L))))

    fun ffi_bdkffi_rustbuffer_free(buf: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) {
        buf.data?.let { Native.free(Pointer.nativeValue(it)) }
    }

    // ---------------------------------------------------------------- hashes, amounts, scripts, addresses, fee rates

    fun uniffi_bdkffi_fn_constructor_txid_from_string(hex: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long =
        call(uniffi_out_err, 0L) { put(hash32(FfiConverterString.lift(hex))) }
    fun uniffi_bdkffi_fn_method_txid_uniffi_trait_display(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        FfiConverterString.lower(obj<Hash32S>(ptr).hex).also { freeHandle(ptr) }
    fun uniffi_bdkffi_fn_method_txid_uniffi_trait_eq_eq(ptr: Long, other: Long, uniffi_out_err: UniffiRustCallStatus): Byte =
        FfiConverterBoolean.lower(obj<Hash32S>(ptr).bytes.contentEquals(obj<Hash32S>(other).bytes)).also { freeHandle(ptr); freeHandle(other) }
    /**
     * Gives Java's contentHashCode of the 32 bytes, so the number differs from the library's hash
     * of the same txid; equal txids still give equal values.
     */
    fun uniffi_bdkffi_fn_method_txid_uniffi_trait_hash(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        obj<Hash32S>(ptr).bytes.contentHashCode().toLong().also { freeHandle(ptr) }
    fun uniffi_bdkffi_fn_constructor_blockhash_from_string(hex: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long =
        call(uniffi_out_err, 0L) { put(hash32(FfiConverterString.lift(hex))) }
    fun uniffi_bdkffi_fn_method_blockhash_uniffi_trait_display(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        FfiConverterString.lower(obj<Hash32S>(ptr).hex).also { freeHandle(ptr) }
    fun uniffi_bdkffi_fn_method_wtxid_uniffi_trait_display(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        FfiConverterString.lower(obj<Hash32S>(ptr).hex).also { freeHandle(ptr) }

    fun uniffi_bdkffi_fn_constructor_amount_from_sat(satoshi: Long, uniffi_out_err: UniffiRustCallStatus): Long = put(AmountS(satoshi))
    fun uniffi_bdkffi_fn_method_amount_to_sat(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        obj<AmountS>(ptr).sat.also { freeHandle(ptr) }

    fun uniffi_bdkffi_fn_constructor_script_new(rawOutputScript: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long =
        put(ScriptS(FfiConverterByteArray.lift(rawOutputScript)))
    fun uniffi_bdkffi_fn_method_script_to_bytes(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        FfiConverterByteArray.lower(obj<ScriptS>(ptr).bytes).also { freeHandle(ptr) }

    fun uniffi_bdkffi_fn_constructor_address_new(address: RustBuffer.ByValue, network: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long =
        call(uniffi_out_err, 0L) { put(parseAddress(FfiConverterString.lift(address), FfiConverterTypeNetwork.lift(network))) }
    fun uniffi_bdkffi_fn_method_address_script_pubkey(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        put(ScriptS(obj<AddressS>(ptr).script)).also { freeHandle(ptr) }
    fun uniffi_bdkffi_fn_method_address_uniffi_trait_display(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        FfiConverterString.lower(obj<AddressS>(ptr).text).also { freeHandle(ptr) }
    /**
     * Equality looks only at the output scripts, so a mainnet address and a testnet address of one
     * script compare equal here, while the library's address equality also tells their networks
     * apart.
     */
    fun uniffi_bdkffi_fn_method_address_uniffi_trait_eq_eq(ptr: Long, other: Long, uniffi_out_err: UniffiRustCallStatus): Byte =
        FfiConverterBoolean.lower(obj<AddressS>(ptr).script.contentEquals(obj<AddressS>(other).script)).also { freeHandle(ptr); freeHandle(other) }

    fun uniffi_bdkffi_fn_constructor_feerate_from_sat_per_vb(satVb: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        call(uniffi_out_err, 0L) {
            // This rejects every value whose unsigned form is above Long.MAX_VALUE / 250, a lower
            // limit than the library's, which fails only when the product overflows an unsigned
            // 64-bit number.
            if (satVb < 0 || satVb > Long.MAX_VALUE / 250) throw FeeRateException.ArithmeticOverflow()
            put(FeeRateS(satVb * 250))
        }
    fun uniffi_bdkffi_fn_method_feerate_to_sat_per_vb_ceil(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        ((obj<FeeRateS>(ptr).satPerKwu + 249) / 250).also { freeHandle(ptr) }

    // ---------------------------------------------------------------- descriptors, persisters

    fun uniffi_bdkffi_fn_constructor_descriptor_new(descriptor: RustBuffer.ByValue, networkKind: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long =
        call(uniffi_out_err, 0L) { put(DescriptorS.parse(FfiConverterString.lift(descriptor), FfiConverterTypeNetworkKind.lift(networkKind))) }
    fun uniffi_bdkffi_fn_method_descriptor_uniffi_trait_display(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        FfiConverterString.lower(obj<DescriptorS>(ptr).toString()).also { freeHandle(ptr) }

    fun uniffi_bdkffi_fn_constructor_persister_new_in_memory(uniffi_out_err: UniffiRustCallStatus): Long = put(PersisterS)

    // ---------------------------------------------------------------- transactions

    fun uniffi_bdkffi_fn_constructor_transaction_new(transactionBytes: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long =
        call(uniffi_out_err, 0L) {
            val bytes = FfiConverterByteArray.lift(transactionBytes)
            val tx = runCatching { KTransaction.read(bytes) }.getOrNull() ?: throw TransactionException.ParseFailed()
            if (!KTransaction.write(tx).contentEquals(bytes)) throw TransactionException.ParseFailed()
            put(TxS(tx))
        }
    private fun <T> onTx(ptr: Long, f: (KTransaction) -> T): T = f(obj<TxS>(ptr).tx).also { freeHandle(ptr) }
    fun uniffi_bdkffi_fn_method_transaction_compute_txid(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        onTx(ptr) { put(Hash32S(it.txid.value.toByteArray().reversedArray())) }
    fun uniffi_bdkffi_fn_method_transaction_is_coinbase(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Byte =
        onTx(ptr) { FfiConverterBoolean.lower(it.isCoinbase()) }
    fun uniffi_bdkffi_fn_method_transaction_serialize(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        onTx(ptr) { FfiConverterByteArray.lower(KTransaction.write(it)) }
    fun uniffi_bdkffi_fn_method_transaction_vsize(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        onTx(ptr) { (it.weight() + 3L) / 4 }
    fun uniffi_bdkffi_fn_method_transaction_weight(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        onTx(ptr) { it.weight().toLong() }
    fun uniffi_bdkffi_fn_method_transaction_output(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        onTx(ptr) { tx -> FfiConverterSequenceTypeTxOut.lower(tx.txOut.map(::txOut)) }
    fun uniffi_bdkffi_fn_method_transaction_input(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        onTx(ptr) { tx ->
            FfiConverterSequenceTypeTxIn.lower(tx.txIn.map {
                TxIn(OutPoint(txid(it.outPoint.txid), it.outPoint.index.toUInt()), script(it.signatureScript.toByteArray()),
                    it.sequence.toUInt(), it.witness.stack.map { w -> w.toByteArray() })
            })
        }

    // ---------------------------------------------------------------- PSBTs

    fun uniffi_bdkffi_fn_constructor_psbt_new(psbtBase64: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long =
        call(uniffi_out_err, 0L) {
            val bytes = runCatching { Base64.getDecoder().decode(FfiConverterString.lift(psbtBase64).trim()) }
                .getOrElse { throw PsbtParseException.Base64Encoding(it.message ?: "invalid base64") }
            val p = KPsbt.read(bytes)
            if (p.isLeft) throw PsbtParseException.PsbtEncoding(p.left.toString())
            put(PsbtS(p.right!!))
        }
    fun uniffi_bdkffi_fn_method_psbt_serialize(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        FfiConverterString.lower(Base64.getEncoder().encodeToString(KPsbt.write(obj<PsbtS>(ptr).psbt).toByteArray())).also { freeHandle(ptr) }
    fun uniffi_bdkffi_fn_method_psbt_fee(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        call(uniffi_out_err, 0L) {
            val p = obj<PsbtS>(ptr).psbt.also { freeHandle(ptr) }
            val ins = p.inputs.indices.map { utxoOf(p, it) ?: throw PsbtException.MissingUtxo() }.sumOf { it.amount.sat }
            val fee = ins - p.global.tx.txOut.sumOf { it.amount.sat }
            if (fee < 0) throw PsbtException.NegativeFee()
            fee
        }
    /**
     * No fee-rate limit is checked here; the library's extraction also fails with AbsurdFeeRate
     * when the fee rate is above its default maximum.
     */
    fun uniffi_bdkffi_fn_method_psbt_extract_tx(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        call(uniffi_out_err, 0L) {
            // As the library does: each input takes its final script and witness, empty where not finalized.
            val p = obj<PsbtS>(ptr).psbt.also { freeHandle(ptr) }
            val ins = p.inputs.indices.map { utxoOf(p, it) ?: throw ExtractTxException.MissingInputValue() }.sumOf { it.amount.sat }
            val tx = p.global.tx
            if (tx.txOut.sumOf { it.amount.sat } > ins) throw ExtractTxException.SendingTooMuch()
            put(TxS(tx.copy(txIn = tx.txIn.mapIndexed { i, t ->
                val input = p.inputs[i]
                t.copy(signatureScript = input.scriptSig?.let { fr.acinq.bitcoin.ByteVector(fr.acinq.bitcoin.Script.write(it)) } ?: fr.acinq.bitcoin.ByteVector.empty,
                    witness = input.scriptWitness ?: fr.acinq.bitcoin.ScriptWitness.empty)
            })))
        }
    fun uniffi_bdkffi_fn_method_psbt_finalize(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue {
        val (p, errors) = finalizePsbt(obj<PsbtS>(ptr).psbt.also { freeHandle(ptr) })
        return FfiConverterTypeFinalizedPsbtResult.lower(
            FinalizedPsbtResult(Psbt(UniffiWithHandle, put(PsbtS(p))), errors.isEmpty(), errors.ifEmpty { null }))
    }
    /**
     * Only the two UTXO fields and the final scriptSig and witness stack are filled in. Every map
     * is empty and every other optional field is null, while the library copies all of the input's
     * fields, such as its partial signatures.
     */
    fun uniffi_bdkffi_fn_method_psbt_input(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        FfiConverterSequenceTypeInput.lower(obj<PsbtS>(ptr).psbt.also { freeHandle(ptr) }.inputs.map { i ->
            Input(i.nonWitnessUtxo?.let(::transaction), i.witnessUtxo?.let(::txOut), emptyMap(), null, null, null, emptyMap(),
                i.scriptSig?.let { script(fr.acinq.bitcoin.Script.write(it)) }, i.scriptWitness?.stack?.map { it.toByteArray() },
                emptyMap(), emptyMap(), emptyMap(), emptyMap(), null, emptyMap(), emptyMap(), emptyMap(), null, null, emptyMap(), emptyMap())
        })
    fun uniffi_bdkffi_fn_method_psbt_combine(ptr: Long, other: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        call(uniffi_out_err, 0L) {
            val a = obj<PsbtS>(ptr).psbt.also { freeHandle(ptr) }
            val b = obj<PsbtS>(other).psbt.also { freeHandle(other) }
            if (a.global.tx.txid != b.global.tx.txid) throw PsbtException.UnexpectedUnsignedTx()
            val r = KPsbt.combine(a, b)
            put(PsbtS(r.right ?: throw PsbtException.OtherPsbtErr(r.left.toString())))
        }

    // ---------------------------------------------------------------- transaction builders

    private fun builder(ptr: Long, f: (BuilderS) -> BuilderS): Long = put(f(obj(ptr))).also { freeHandle(ptr) }
    fun uniffi_bdkffi_fn_constructor_txbuilder_new(uniffi_out_err: UniffiRustCallStatus): Long = put(BuilderS())
    fun uniffi_bdkffi_fn_method_txbuilder_add_recipient(ptr: Long, script: Long, amount: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        builder(ptr) { it.copy(recipients = it.recipients + (obj<ScriptS>(script).bytes to obj<AmountS>(amount).sat)) }
            .also { freeHandle(script); freeHandle(amount) }
    fun uniffi_bdkffi_fn_method_txbuilder_add_utxos(ptr: Long, outpoints: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long {
        val ops = FfiConverterSequenceTypeOutPoint.lift(outpoints).map(::kOutPoint)
        return builder(ptr) { it.copy(utxos = it.utxos + ops) }
    }
    fun uniffi_bdkffi_fn_method_txbuilder_unspendable(ptr: Long, unspendable: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long {
        val ops = FfiConverterSequenceTypeOutPoint.lift(unspendable).map(::kOutPoint)
        return builder(ptr) { it.copy(unspendable = ops.toSet()) }
    }
    fun uniffi_bdkffi_fn_method_txbuilder_add_foreign_utxo(ptr: Long, outpoint: RustBuffer.ByValue, psbtInput: RustBuffer.ByValue, satisfactionWeight: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        call(uniffi_out_err, 0L) {
            val op = FfiConverterTypeOutPoint.lift(outpoint)
            val input = FfiConverterTypeInput.lift(psbtInput)
            input.nonWitnessUtxo?.let { if (it.computeTxid().toString() != op.txid.toString()) throw AddForeignUtxoException.InvalidTxid(op.txid.toString()) }
            if (input.nonWitnessUtxo == null && input.witnessUtxo == null) throw AddForeignUtxoException.MissingUtxo()
            builder(ptr) { it.copy(foreign = it.foreign + Triple(op, input, satisfactionWeight)) }
        }
    fun uniffi_bdkffi_fn_method_txbuilder_add_data(ptr: Long, data: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long {
        val bytes = FfiConverterByteArray.lift(data)
        return builder(ptr) { it.copy(data = bytes) }
    }
    fun uniffi_bdkffi_fn_method_txbuilder_manually_selected_only(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        builder(ptr) { it.copy(manuallySelectedOnly = true) }
    fun uniffi_bdkffi_fn_method_txbuilder_drain_wallet(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        builder(ptr) { it.copy(drainWallet = true) }
    fun uniffi_bdkffi_fn_method_txbuilder_drain_to(ptr: Long, script: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        builder(ptr) { it.copy(drainTo = obj<ScriptS>(script).bytes) }.also { freeHandle(script) }
    fun uniffi_bdkffi_fn_method_txbuilder_fee_rate(ptr: Long, feeRate: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        builder(ptr) { it.copy(satPerKwu = obj<FeeRateS>(feeRate).satPerKwu) }.also { freeHandle(feeRate) }
    fun uniffi_bdkffi_fn_method_txbuilder_finish(ptr: Long, wallet: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        call(uniffi_out_err, 0L) {
            val b = obj<BuilderS>(ptr).also { freeHandle(ptr) }
            put(PsbtS(finish(b, obj<WalletS>(wallet).also { freeHandle(wallet) })))
        }

    // ---------------------------------------------------------------- wallets

    fun uniffi_bdkffi_fn_constructor_wallet_create_single(descriptor: Long, network: RustBuffer.ByValue, persister: Long, lookahead: Int, uniffi_out_err: UniffiRustCallStatus): Long =
        call(uniffi_out_err, 0L) {
            // The persister is only looked up and released, and lookahead is never read, while the
            // library writes the new wallet to the persister and derives lookahead scripts from a
            // wildcard descriptor.
            obj<PersisterS>(persister).also { freeHandle(persister) }
            put(WalletS(obj(descriptor), FfiConverterTypeNetwork.lift(network))).also { freeHandle(descriptor) }
        }
    private fun <T> onWallet(ptr: Long, f: (WalletS) -> T): T = obj<WalletS>(ptr).also { freeHandle(ptr) }.let { synchronized(it) { f(it) } }
    private fun position(w: WalletS, t: WalletTx): ChainPosition = t.anchor?.let {
        ChainPosition.Confirmed(ConfirmationBlockTime(BlockId(it.height.toUInt(), blockHash(it.hash)), it.time.toULong()), null)
    } ?: ChainPosition.Unconfirmed(t.lastSeen.toULong())

    /**
     * Every index gives the address of the wallet's one script, and the keychain is only echoed
     * back, while the library derives the address at the given index from the descriptor, so with
     * a wildcard descriptor it differs per index.
     */
    fun uniffi_bdkffi_fn_method_wallet_peek_address(ptr: Long, keychain: RustBuffer.ByValue, index: Int, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        onWallet(ptr) { w ->
            val a = addressOf(w.script, w.network)!!
            FfiConverterTypeAddressInfo.lower(AddressInfo(index.toUInt(), Address(UniffiWithHandle, put(a)), FfiConverterTypeKeychainKind.lift(keychain)))
        }
    fun uniffi_bdkffi_fn_method_wallet_is_mine(ptr: Long, script: Long, uniffi_out_err: UniffiRustCallStatus): Byte =
        onWallet(ptr) { w -> FfiConverterBoolean.lower(obj<ScriptS>(script).also { freeHandle(script) }.bytes.contentEquals(w.script)) }
    /**
     * Each output's keychain, spent flag and derivation index are fixed at EXTERNAL, false and 0,
     * while the library reports the derivation index of the script that each output pays.
     */
    fun uniffi_bdkffi_fn_method_wallet_list_unspent(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        onWallet(ptr) { w ->
            FfiConverterSequenceTypeLocalOutput.lower(w.unspent().map { (t, i, _) ->
                LocalOutput(OutPoint(txid(t.tx.txid), i.toUInt()), txOut(t.tx.txOut[i]), KeychainKind.EXTERNAL, false, 0u, position(w, t))
            })
        }
    fun uniffi_bdkffi_fn_method_wallet_balance(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        onWallet(ptr) { w ->
            var immature = 0L; var confirmed = 0L; var pending = 0L
            for ((t, i, _) in w.unspent()) {
                val v = t.tx.txOut[i].amount.sat
                when { w.immature(t) -> immature += v; t.anchor != null -> confirmed += v; else -> pending += v }
            }
            FfiConverterTypeBalance.lower(Balance(amount(immature), amount(0), amount(pending), amount(confirmed),
                amount(confirmed), amount(immature + confirmed + pending)))
        }
    fun uniffi_bdkffi_fn_method_wallet_transactions(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        onWallet(ptr) { w ->
            FfiConverterSequenceTypeCanonicalTx.lower(w.canonical().reversed().map { CanonicalTx(transaction(it.tx), position(w, it)) })
        }
    fun uniffi_bdkffi_fn_method_wallet_sent_and_received(ptr: Long, tx: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        onWallet(ptr) { w ->
            val t = obj<TxS>(tx).tx.also { freeHandle(tx) }
            val sent = t.txIn.mapNotNull { w.prevout(it.outPoint) }.filter { it.publicKeyScript.contentEquals(w.script) }.sumOf { it.amount.sat }
            val received = t.txOut.filter { it.publicKeyScript.contentEquals(w.script) }.sumOf { it.amount.sat }
            FfiConverterTypeSentAndReceivedValues.lower(SentAndReceivedValues(amount(sent), amount(received)))
        }
    fun uniffi_bdkffi_fn_method_wallet_calculate_fee(ptr: Long, tx: Long, uniffi_out_err: UniffiRustCallStatus): Long =
        call(uniffi_out_err, 0L) {
            onWallet(ptr) { w ->
                val t = obj<TxS>(tx).tx.also { freeHandle(tx) }
                val missing = t.txIn.filter { w.prevout(it.outPoint) == null }
                if (missing.isNotEmpty()) throw CalculateFeeException.MissingTxOut(missing.map { OutPoint(txid(it.outPoint.txid), it.outPoint.index.toUInt()) })
                put(AmountS(t.txIn.sumOf { w.prevout(it.outPoint)!!.amount.sat } - t.txOut.sumOf { it.amount.sat }))
            }
        }
    fun uniffi_bdkffi_fn_method_wallet_latest_checkpoint(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        onWallet(ptr) { w -> FfiConverterTypeBlockId.lower(BlockId(w.tipHeight.toUInt(), blockHash(w.tipHash))) }
    fun uniffi_bdkffi_fn_method_wallet_apply_update(ptr: Long, update: Long, uniffi_out_err: UniffiRustCallStatus) =
        onWallet(ptr) { w -> w.apply(obj(update)); freeHandle(update) }
    fun uniffi_bdkffi_fn_method_wallet_apply_unconfirmed_txs(ptr: Long, unconfirmedTxs: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) {
        val txs = FfiConverterSequenceTypeUnconfirmedTx.lift(unconfirmedTxs)
        onWallet(ptr) { w -> for (u in txs) w.applyUnconfirmed(KTransaction.read(u.tx.serialize()), u.lastSeen.toLong()) }
    }
    fun uniffi_bdkffi_fn_method_wallet_apply_evicted_txs(ptr: Long, evictedTxs: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) {
        val ids = FfiConverterSequenceTypeEvictedTx.lift(evictedTxs).map { obj<Hash32S>(it.txid.uniffiCloneHandle()).hex }
        onWallet(ptr) { w -> w.evict(ids) }
    }
    fun uniffi_bdkffi_fn_method_wallet_sign(ptr: Long, psbt: Long, signOptions: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Byte =
        call(uniffi_out_err, 0.toByte()) {
            val options = FfiConverterOptionalTypeSignOptions.lift(signOptions)
            val holder = obj<PsbtS>(psbt).also { freeHandle(psbt) }
            onWallet(ptr) { w ->
                synchronized(holder) {
                    holder.psbt = signPsbt(holder.psbt, w.desc)
                    // Finalizing is the default; the answer is whether every input is final.
                    if (options?.tryFinalize != false) {
                        val (p, errors) = finalizePsbt(holder.psbt)
                        holder.psbt = p
                        FfiConverterBoolean.lower(errors.isEmpty())
                    } else FfiConverterBoolean.lower(false)
                }
            }
        }

    // ---------------------------------------------------------------- compact block filter node and its client

    fun uniffi_bdkffi_fn_constructor_cbfbuilder_new(uniffi_out_err: UniffiRustCallStatus): Long = put(CbfBuilderS())
    /**
     * The directory is kept in the builder settings, but CbfNodeS never reads it, so nothing is
     * stored there, while the library's node keeps its chain data in that directory.
     */
    fun uniffi_bdkffi_fn_method_cbfbuilder_data_dir(ptr: Long, dataDir: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long =
        put(obj<CbfBuilderS>(ptr).copy(dataDir = FfiConverterString.lift(dataDir))).also { freeHandle(ptr) }
    fun uniffi_bdkffi_fn_method_cbfbuilder_scan_type(ptr: Long, scanType: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long =
        put(obj<CbfBuilderS>(ptr).copy(scanType = FfiConverterTypeScanType.lift(scanType))).also { freeHandle(ptr) }
    fun uniffi_bdkffi_fn_method_cbfbuilder_build(ptr: Long, wallet: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue {
        val node = CbfNodeS(obj(wallet), obj<CbfBuilderS>(ptr).scanType).also { freeHandle(ptr); freeHandle(wallet) }
        return FfiConverterTypeCbfComponents.lower(CbfComponents(CbfClient(UniffiWithHandle, put(node)), CbfNode(UniffiWithHandle, put(node))))
    }
    fun uniffi_bdkffi_fn_method_cbfnode_run(ptr: Long, uniffi_out_err: UniffiRustCallStatus) =
        obj<CbfNodeS>(ptr).also { freeHandle(ptr) }.run()
    fun uniffi_bdkffi_fn_method_cbfclient_shutdown(ptr: Long, uniffi_out_err: UniffiRustCallStatus) {
        obj<CbfNodeS>(ptr).also { freeHandle(ptr) }.running = false
    }
    fun uniffi_bdkffi_fn_method_cbfclient_update(ptr: Long): Long =
        future(ptr) { n -> put(next(n, n.updates)) }
    fun uniffi_bdkffi_fn_method_cbfclient_next_info(ptr: Long): Long =
        future(ptr) { n -> FfiConverterTypeInfo.lower(next(n, n.infos)) }
    fun uniffi_bdkffi_fn_method_cbfclient_next_warning(ptr: Long): Long =
        future(ptr) { n -> FfiConverterTypeWarning.lower(next(n, n.warnings)) }
    fun uniffi_bdkffi_fn_method_cbfclient_broadcast(ptr: Long, transaction: Long): Long {
        val tx = obj<TxS>(transaction).tx.also { freeHandle(transaction) }
        return future(ptr) { n ->
            if (!n.running) throw CbfException.NodeStopped()
            n.broadcast(tx).get()
            put(Hash32S(fr.acinq.bitcoin.Crypto.hash256(KTransaction.write(tx))))
        }
    }

    /** The next item of a node's queue; fails once the node stops. */
    private fun <T> next(n: CbfNodeS, q: java.util.concurrent.BlockingQueue<T>): T {
        while (true) {
            q.poll(200, TimeUnit.MILLISECONDS)?.let { return it }
            if (!n.running) throw CbfException.NodeStopped()
        }
    }

    // ---------------------------------------------------------------- futures of the async functions

    private val workers = Executors.newCachedThreadPool { r -> Thread(r, "bdkffi-future").apply { isDaemon = true } }

    private fun future(ptr: Long, work: (CbfNodeS) -> Any?): Long {
        val n = obj<CbfNodeS>(ptr).also { freeHandle(ptr) }
        return put(FutureS(CompletableFuture.supplyAsync({ work(n) }, workers)))
    }
    private fun poll(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long) {
        obj<FutureS>(handle).future.whenComplete { _, _ -> callback.callback(callbackData, UNIFFI_RUST_FUTURE_POLL_READY) }
    }
    private fun <T> complete(handle: Long, status: UniffiRustCallStatus, zero: T): T = call(status, zero) {
        try {
            @Suppress("UNCHECKED_CAST")
            obj<FutureS>(handle).future.get() as T
        } catch (e: ExecutionException) {
            throw (e.cause as? Exception ?: e)
        }
    }
    fun ffi_bdkffi_rust_future_poll_u64(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long) = poll(handle, callback, callbackData)
    fun ffi_bdkffi_rust_future_complete_u64(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = complete(handle, uniffi_out_err, 0L)
    fun ffi_bdkffi_rust_future_free_u64(handle: Long) = freeHandle(handle)
    fun ffi_bdkffi_rust_future_cancel_u64(handle: Long) { obj<FutureS>(handle).future.cancel(true) }
    fun ffi_bdkffi_rust_future_poll_rust_buffer(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long) = poll(handle, callback, callbackData)
    fun ffi_bdkffi_rust_future_complete_rust_buffer(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = complete(handle, uniffi_out_err, NONE)
    fun ffi_bdkffi_rust_future_free_rust_buffer(handle: Long) = freeHandle(handle)
    fun ffi_bdkffi_rust_future_cancel_rust_buffer(handle: Long) { obj<FutureS>(handle).future.cancel(true) }

    // ---------------------------------------------------------------- functions no job reaches

    fun uniffi_bdkffi_fn_clone_address(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_amount(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_blockhash(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_cbfbuilder(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_cbfclient(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_cbfnode(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_changeset(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_derivationpath(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_descriptor(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_descriptorid(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_electrumclient(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_esploraclient(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_feerate(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_fullscanrequest(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_fullscanrequestbuilder(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_hashableoutpoint(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_ipaddress(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_leafnode(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_persister(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_policy(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_psbt(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_script(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_syncrequest(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_syncrequestbuilder(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_taptree(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_transaction(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_txbuilder(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_txid(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_txmerklenode(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_update(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_wallet(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    fun uniffi_bdkffi_fn_clone_wtxid(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long = cloneHandle(handle)
    /**
     * This function and each later one that calls notStoodIn throw UnsupportedOperationException
     * straight to the binding instead of filling the call status, while the library carries out
     * the call.
     */
    fun uniffi_bdkffi_fn_constructor_blockhash_from_bytes(bytes: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_blockhash_from_bytes")
    fun uniffi_bdkffi_fn_constructor_changeset_from_aggregate(descriptor: RustBuffer.ByValue, changeDescriptor: RustBuffer.ByValue, network: RustBuffer.ByValue, localChain: RustBuffer.ByValue, txGraph: RustBuffer.ByValue, indexer: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_changeset_from_aggregate")
    fun uniffi_bdkffi_fn_constructor_changeset_from_aggregate_with_locked_outpoints(descriptor: RustBuffer.ByValue, changeDescriptor: RustBuffer.ByValue, network: RustBuffer.ByValue, localChain: RustBuffer.ByValue, txGraph: RustBuffer.ByValue, indexer: RustBuffer.ByValue, lockedOutpoints: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_changeset_from_aggregate_with_locked_outpoints")
    fun uniffi_bdkffi_fn_constructor_changeset_from_descriptor_and_network(descriptor: RustBuffer.ByValue, changeDescriptor: RustBuffer.ByValue, network: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_changeset_from_descriptor_and_network")
    fun uniffi_bdkffi_fn_constructor_changeset_from_indexer_changeset(indexerChanges: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_changeset_from_indexer_changeset")
    fun uniffi_bdkffi_fn_constructor_changeset_from_local_chain_changes(localChainChanges: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_changeset_from_local_chain_changes")
    fun uniffi_bdkffi_fn_constructor_changeset_from_locked_outpoints_changeset(lockedOutpointsChangeset: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_changeset_from_locked_outpoints_changeset")
    fun uniffi_bdkffi_fn_constructor_changeset_from_merge(left: Long, right: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_changeset_from_merge")
    fun uniffi_bdkffi_fn_constructor_changeset_from_tx_graph_changeset(txGraphChangeset: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_changeset_from_tx_graph_changeset")
    fun uniffi_bdkffi_fn_constructor_changeset_new(uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_changeset_new")
    fun uniffi_bdkffi_fn_constructor_descriptorid_from_bytes(bytes: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_descriptorid_from_bytes")
    fun uniffi_bdkffi_fn_constructor_descriptorid_from_string(hex: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_descriptorid_from_string")
    fun uniffi_bdkffi_fn_constructor_electrumclient_new(url: RustBuffer.ByValue, socks5: RustBuffer.ByValue, timeout: RustBuffer.ByValue, retry: RustBuffer.ByValue, validateDomain: Byte, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_electrumclient_new")
    fun uniffi_bdkffi_fn_constructor_esploraclient_new(url: RustBuffer.ByValue, proxy: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_esploraclient_new")
    fun uniffi_bdkffi_fn_constructor_txid_from_bytes(bytes: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_txid_from_bytes")
    fun uniffi_bdkffi_fn_constructor_txmerklenode_from_bytes(bytes: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_txmerklenode_from_bytes")
    fun uniffi_bdkffi_fn_constructor_txmerklenode_from_string(hex: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_txmerklenode_from_string")
    fun uniffi_bdkffi_fn_constructor_wallet_create_from_two_path_descriptor(twoPathDescriptor: Long, network: RustBuffer.ByValue, persister: Long, lookahead: Int, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_wallet_create_from_two_path_descriptor")
    fun uniffi_bdkffi_fn_constructor_wallet_load(descriptor: Long, changeDescriptor: Long, persister: Long, lookahead: Int, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_wallet_load")
    fun uniffi_bdkffi_fn_constructor_wallet_load_single(descriptor: Long, persister: Long, lookahead: Int, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_wallet_load_single")
    fun uniffi_bdkffi_fn_constructor_wallet_new(descriptor: Long, changeDescriptor: Long, network: RustBuffer.ByValue, persister: Long, lookahead: Int, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_wallet_new")
    fun uniffi_bdkffi_fn_constructor_wtxid_from_string(hex: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_constructor_wtxid_from_string")
    fun uniffi_bdkffi_fn_free_address(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_amount(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_blockhash(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_cbfbuilder(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_cbfclient(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_cbfnode(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_changeset(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_derivationpath(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_descriptor(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_descriptorid(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_electrumclient(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_esploraclient(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_feerate(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_fullscanrequest(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_fullscanrequestbuilder(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_hashableoutpoint(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_ipaddress(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_leafnode(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_persister(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_policy(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_psbt(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_script(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_syncrequest(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_syncrequestbuilder(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_taptree(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_transaction(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_txbuilder(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_txid(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_txmerklenode(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_update(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_wallet(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_free_wtxid(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit = freeHandle(handle)
    fun uniffi_bdkffi_fn_method_blockhash_serialize(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_blockhash_serialize")
    fun uniffi_bdkffi_fn_method_blockhash_uniffi_trait_eq_eq(ptr: Long, other: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_blockhash_uniffi_trait_eq_eq")
    fun uniffi_bdkffi_fn_method_blockhash_uniffi_trait_hash(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_blockhash_uniffi_trait_hash")
    fun uniffi_bdkffi_fn_method_blockhash_uniffi_trait_ord_cmp(ptr: Long, other: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_blockhash_uniffi_trait_ord_cmp")
    fun uniffi_bdkffi_fn_method_changeset_change_descriptor(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_changeset_change_descriptor")
    fun uniffi_bdkffi_fn_method_changeset_descriptor(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_changeset_descriptor")
    fun uniffi_bdkffi_fn_method_changeset_indexer_changeset(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_changeset_indexer_changeset")
    fun uniffi_bdkffi_fn_method_changeset_localchain_changeset(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_changeset_localchain_changeset")
    fun uniffi_bdkffi_fn_method_changeset_locked_outpoints_changeset(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_changeset_locked_outpoints_changeset")
    fun uniffi_bdkffi_fn_method_changeset_network(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_changeset_network")
    fun uniffi_bdkffi_fn_method_changeset_tx_graph_changeset(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_changeset_tx_graph_changeset")
    fun uniffi_bdkffi_fn_method_descriptor_derive_address(ptr: Long, index: Int, network: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_descriptor_derive_address")
    fun uniffi_bdkffi_fn_method_descriptor_desc_type(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_descriptor_desc_type")
    fun uniffi_bdkffi_fn_method_descriptor_descriptor_id(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_descriptor_descriptor_id")
    fun uniffi_bdkffi_fn_method_descriptor_has_wildcard(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_descriptor_has_wildcard")
    fun uniffi_bdkffi_fn_method_descriptor_is_multipath(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_descriptor_is_multipath")
    fun uniffi_bdkffi_fn_method_descriptor_max_weight_to_satisfy(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_descriptor_max_weight_to_satisfy")
    fun uniffi_bdkffi_fn_method_descriptor_sanity_check(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Unit = notStoodIn("uniffi_bdkffi_fn_method_descriptor_sanity_check")
    fun uniffi_bdkffi_fn_method_descriptor_to_single_descriptors(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_descriptor_to_single_descriptors")
    fun uniffi_bdkffi_fn_method_descriptor_to_string_with_secret(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_descriptor_to_string_with_secret")
    fun uniffi_bdkffi_fn_method_descriptorid_serialize(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_descriptorid_serialize")
    fun uniffi_bdkffi_fn_method_descriptorid_uniffi_trait_display(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_descriptorid_uniffi_trait_display")
    fun uniffi_bdkffi_fn_method_descriptorid_uniffi_trait_eq_eq(ptr: Long, other: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_descriptorid_uniffi_trait_eq_eq")
    fun uniffi_bdkffi_fn_method_descriptorid_uniffi_trait_hash(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_descriptorid_uniffi_trait_hash")
    fun uniffi_bdkffi_fn_method_descriptorid_uniffi_trait_ord_cmp(ptr: Long, other: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_descriptorid_uniffi_trait_ord_cmp")
    fun uniffi_bdkffi_fn_method_electrumclient_block_header(ptr: Long, height: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_electrumclient_block_header")
    fun uniffi_bdkffi_fn_method_electrumclient_block_headers_pop(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_electrumclient_block_headers_pop")
    fun uniffi_bdkffi_fn_method_electrumclient_block_headers_subscribe(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_electrumclient_block_headers_subscribe")
    fun uniffi_bdkffi_fn_method_electrumclient_estimate_fee(ptr: Long, number: Long, uniffi_out_err: UniffiRustCallStatus): Double = notStoodIn("uniffi_bdkffi_fn_method_electrumclient_estimate_fee")
    fun uniffi_bdkffi_fn_method_electrumclient_fetch_tx(ptr: Long, txid: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_electrumclient_fetch_tx")
    fun uniffi_bdkffi_fn_method_electrumclient_full_scan(ptr: Long, request: Long, stopGap: Long, batchSize: Long, fetchPrevTxouts: Byte, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_electrumclient_full_scan")
    fun uniffi_bdkffi_fn_method_electrumclient_ping(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Unit = notStoodIn("uniffi_bdkffi_fn_method_electrumclient_ping")
    fun uniffi_bdkffi_fn_method_electrumclient_relay_fee(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Double = notStoodIn("uniffi_bdkffi_fn_method_electrumclient_relay_fee")
    fun uniffi_bdkffi_fn_method_electrumclient_server_features(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_electrumclient_server_features")
    fun uniffi_bdkffi_fn_method_electrumclient_sync(ptr: Long, request: Long, batchSize: Long, fetchPrevTxouts: Byte, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_electrumclient_sync")
    fun uniffi_bdkffi_fn_method_electrumclient_transaction_broadcast(ptr: Long, tx: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_electrumclient_transaction_broadcast")
    fun uniffi_bdkffi_fn_method_electrumclient_transaction_get_raw(ptr: Long, txid: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_electrumclient_transaction_get_raw")
    fun uniffi_bdkffi_fn_method_esploraclient_broadcast(ptr: Long, transaction: Long, uniffi_out_err: UniffiRustCallStatus): Unit = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_broadcast")
    fun uniffi_bdkffi_fn_method_esploraclient_full_scan(ptr: Long, request: Long, stopGap: Long, parallelRequests: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_full_scan")
    fun uniffi_bdkffi_fn_method_esploraclient_get_address_txs(ptr: Long, address: Long, lastSeen: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_get_address_txs")
    fun uniffi_bdkffi_fn_method_esploraclient_get_block_by_hash(ptr: Long, blockHash: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_get_block_by_hash")
    fun uniffi_bdkffi_fn_method_esploraclient_get_block_hash(ptr: Long, blockHeight: Int, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_get_block_hash")
    fun uniffi_bdkffi_fn_method_esploraclient_get_fee_estimates(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_get_fee_estimates")
    fun uniffi_bdkffi_fn_method_esploraclient_get_header_by_hash(ptr: Long, blockHash: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_get_header_by_hash")
    fun uniffi_bdkffi_fn_method_esploraclient_get_height(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Int = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_get_height")
    fun uniffi_bdkffi_fn_method_esploraclient_get_merkle_proof(ptr: Long, txid: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_get_merkle_proof")
    fun uniffi_bdkffi_fn_method_esploraclient_get_output_status(ptr: Long, txid: Long, vout: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_get_output_status")
    fun uniffi_bdkffi_fn_method_esploraclient_get_tip_hash(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_get_tip_hash")
    fun uniffi_bdkffi_fn_method_esploraclient_get_tx(ptr: Long, txid: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_get_tx")
    fun uniffi_bdkffi_fn_method_esploraclient_get_tx_info(ptr: Long, txid: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_get_tx_info")
    fun uniffi_bdkffi_fn_method_esploraclient_get_tx_no_opt(ptr: Long, txid: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_get_tx_no_opt")
    fun uniffi_bdkffi_fn_method_esploraclient_get_tx_status(ptr: Long, txid: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_get_tx_status")
    fun uniffi_bdkffi_fn_method_esploraclient_get_txid_at_block_index(ptr: Long, blockHash: Long, index: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_get_txid_at_block_index")
    fun uniffi_bdkffi_fn_method_esploraclient_sync(ptr: Long, request: Long, parallelRequests: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_esploraclient_sync")
    fun uniffi_bdkffi_fn_method_transaction_compute_wtxid(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_transaction_compute_wtxid")
    fun uniffi_bdkffi_fn_method_transaction_is_explicitly_rbf(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_transaction_is_explicitly_rbf")
    fun uniffi_bdkffi_fn_method_transaction_is_lock_time_enabled(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_transaction_is_lock_time_enabled")
    fun uniffi_bdkffi_fn_method_transaction_lock_time(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Int = notStoodIn("uniffi_bdkffi_fn_method_transaction_lock_time")
    fun uniffi_bdkffi_fn_method_transaction_total_size(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_transaction_total_size")
    fun uniffi_bdkffi_fn_method_transaction_uniffi_trait_display(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_transaction_uniffi_trait_display")
    fun uniffi_bdkffi_fn_method_transaction_uniffi_trait_eq_eq(ptr: Long, other: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_transaction_uniffi_trait_eq_eq")
    fun uniffi_bdkffi_fn_method_transaction_version(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Int = notStoodIn("uniffi_bdkffi_fn_method_transaction_version")
    fun uniffi_bdkffi_fn_method_txbuilder_add_foreign_utxo_with_sequence(ptr: Long, outpoint: RustBuffer.ByValue, psbtInput: RustBuffer.ByValue, satisfactionWeight: Long, sequence: Int, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_add_foreign_utxo_with_sequence")
    fun uniffi_bdkffi_fn_method_txbuilder_add_global_xpubs(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_add_global_xpubs")
    fun uniffi_bdkffi_fn_method_txbuilder_add_unspendable(ptr: Long, unspendable: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_add_unspendable")
    fun uniffi_bdkffi_fn_method_txbuilder_add_utxo(ptr: Long, outpoint: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_add_utxo")
    fun uniffi_bdkffi_fn_method_txbuilder_allow_dust(ptr: Long, allowDust: Byte, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_allow_dust")
    fun uniffi_bdkffi_fn_method_txbuilder_change_policy(ptr: Long, changePolicy: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_change_policy")
    fun uniffi_bdkffi_fn_method_txbuilder_current_height(ptr: Long, height: Int, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_current_height")
    fun uniffi_bdkffi_fn_method_txbuilder_do_not_spend_change(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_do_not_spend_change")
    fun uniffi_bdkffi_fn_method_txbuilder_exclude_below_confirmations(ptr: Long, minConfirms: Int, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_exclude_below_confirmations")
    fun uniffi_bdkffi_fn_method_txbuilder_exclude_unconfirmed(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_exclude_unconfirmed")
    fun uniffi_bdkffi_fn_method_txbuilder_fee_absolute(ptr: Long, feeAmount: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_fee_absolute")
    fun uniffi_bdkffi_fn_method_txbuilder_nlocktime(ptr: Long, locktime: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_nlocktime")
    fun uniffi_bdkffi_fn_method_txbuilder_only_spend_change(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_only_spend_change")
    fun uniffi_bdkffi_fn_method_txbuilder_only_witness_utxo(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_only_witness_utxo")
    fun uniffi_bdkffi_fn_method_txbuilder_ordering(ptr: Long, ordering: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_ordering")
    fun uniffi_bdkffi_fn_method_txbuilder_policy_path(ptr: Long, policyPath: RustBuffer.ByValue, keychain: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_policy_path")
    fun uniffi_bdkffi_fn_method_txbuilder_set_exact_sequence(ptr: Long, nsequence: Int, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_set_exact_sequence")
    fun uniffi_bdkffi_fn_method_txbuilder_set_recipients(ptr: Long, recipients: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_set_recipients")
    fun uniffi_bdkffi_fn_method_txbuilder_sighash(ptr: Long, sighash: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_sighash")
    fun uniffi_bdkffi_fn_method_txbuilder_version(ptr: Long, version: Int, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txbuilder_version")
    fun uniffi_bdkffi_fn_method_txid_serialize(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_txid_serialize")
    fun uniffi_bdkffi_fn_method_txid_uniffi_trait_ord_cmp(ptr: Long, other: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_txid_uniffi_trait_ord_cmp")
    fun uniffi_bdkffi_fn_method_txmerklenode_serialize(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_txmerklenode_serialize")
    fun uniffi_bdkffi_fn_method_txmerklenode_uniffi_trait_display(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_txmerklenode_uniffi_trait_display")
    fun uniffi_bdkffi_fn_method_txmerklenode_uniffi_trait_eq_eq(ptr: Long, other: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_txmerklenode_uniffi_trait_eq_eq")
    fun uniffi_bdkffi_fn_method_txmerklenode_uniffi_trait_hash(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_txmerklenode_uniffi_trait_hash")
    fun uniffi_bdkffi_fn_method_txmerklenode_uniffi_trait_ord_cmp(ptr: Long, other: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_txmerklenode_uniffi_trait_ord_cmp")
    fun uniffi_bdkffi_fn_method_wallet_apply_evicted_txs_events(ptr: Long, evictedTxs: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_apply_evicted_txs_events")
    fun uniffi_bdkffi_fn_method_wallet_apply_unconfirmed_txs_events(ptr: Long, unconfirmedTxs: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_apply_unconfirmed_txs_events")
    fun uniffi_bdkffi_fn_method_wallet_apply_update_events(ptr: Long, update: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_apply_update_events")
    fun uniffi_bdkffi_fn_method_wallet_calculate_fee_rate(ptr: Long, tx: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_wallet_calculate_fee_rate")
    fun uniffi_bdkffi_fn_method_wallet_checkpoints(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_checkpoints")
    fun uniffi_bdkffi_fn_method_wallet_derivation_index(ptr: Long, keychain: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_derivation_index")
    fun uniffi_bdkffi_fn_method_wallet_derivation_of_spk(ptr: Long, spk: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_derivation_of_spk")
    fun uniffi_bdkffi_fn_method_wallet_descriptor_checksum(ptr: Long, keychain: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_descriptor_checksum")
    fun uniffi_bdkffi_fn_method_wallet_finalize_psbt(ptr: Long, psbt: Long, signOptions: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_wallet_finalize_psbt")
    fun uniffi_bdkffi_fn_method_wallet_get_tx(ptr: Long, txid: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_get_tx")
    fun uniffi_bdkffi_fn_method_wallet_get_utxo(ptr: Long, op: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_get_utxo")
    fun uniffi_bdkffi_fn_method_wallet_insert_txout(ptr: Long, outpoint: RustBuffer.ByValue, txout: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit = notStoodIn("uniffi_bdkffi_fn_method_wallet_insert_txout")
    fun uniffi_bdkffi_fn_method_wallet_is_outpoint_locked(ptr: Long, outpoint: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_wallet_is_outpoint_locked")
    fun uniffi_bdkffi_fn_method_wallet_list_locked_outpoints(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_list_locked_outpoints")
    fun uniffi_bdkffi_fn_method_wallet_list_locked_unspent(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_list_locked_unspent")
    fun uniffi_bdkffi_fn_method_wallet_list_output(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_list_output")
    fun uniffi_bdkffi_fn_method_wallet_list_unused_addresses(ptr: Long, keychain: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_list_unused_addresses")
    fun uniffi_bdkffi_fn_method_wallet_lock_outpoint(ptr: Long, outpoint: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit = notStoodIn("uniffi_bdkffi_fn_method_wallet_lock_outpoint")
    fun uniffi_bdkffi_fn_method_wallet_mark_used(ptr: Long, keychain: RustBuffer.ByValue, index: Int, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_wallet_mark_used")
    fun uniffi_bdkffi_fn_method_wallet_network(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_network")
    fun uniffi_bdkffi_fn_method_wallet_next_derivation_index(ptr: Long, keychain: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Int = notStoodIn("uniffi_bdkffi_fn_method_wallet_next_derivation_index")
    fun uniffi_bdkffi_fn_method_wallet_next_unused_address(ptr: Long, keychain: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_next_unused_address")
    fun uniffi_bdkffi_fn_method_wallet_persist(ptr: Long, persister: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_wallet_persist")
    fun uniffi_bdkffi_fn_method_wallet_policies(ptr: Long, keychain: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_policies")
    fun uniffi_bdkffi_fn_method_wallet_public_descriptor(ptr: Long, keychain: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_public_descriptor")
    fun uniffi_bdkffi_fn_method_wallet_reveal_addresses_to(ptr: Long, keychain: RustBuffer.ByValue, index: Int, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_reveal_addresses_to")
    fun uniffi_bdkffi_fn_method_wallet_reveal_next_address(ptr: Long, keychain: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_reveal_next_address")
    fun uniffi_bdkffi_fn_method_wallet_staged(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_staged")
    fun uniffi_bdkffi_fn_method_wallet_start_full_scan(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_wallet_start_full_scan")
    fun uniffi_bdkffi_fn_method_wallet_start_full_scan_at(ptr: Long, startTime: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_wallet_start_full_scan_at")
    fun uniffi_bdkffi_fn_method_wallet_start_sync_with_revealed_spks(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_wallet_start_sync_with_revealed_spks")
    fun uniffi_bdkffi_fn_method_wallet_start_sync_with_revealed_spks_at(ptr: Long, startTime: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_wallet_start_sync_with_revealed_spks_at")
    fun uniffi_bdkffi_fn_method_wallet_take_staged(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_take_staged")
    fun uniffi_bdkffi_fn_method_wallet_tx_details(ptr: Long, txid: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wallet_tx_details")
    fun uniffi_bdkffi_fn_method_wallet_unlock_outpoint(ptr: Long, outpoint: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit = notStoodIn("uniffi_bdkffi_fn_method_wallet_unlock_outpoint")
    fun uniffi_bdkffi_fn_method_wallet_unmark_used(ptr: Long, keychain: RustBuffer.ByValue, index: Int, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_wallet_unmark_used")
    fun uniffi_bdkffi_fn_method_wtxid_serialize(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue = notStoodIn("uniffi_bdkffi_fn_method_wtxid_serialize")
    fun uniffi_bdkffi_fn_method_wtxid_uniffi_trait_eq_eq(ptr: Long, other: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_wtxid_uniffi_trait_eq_eq")
    fun uniffi_bdkffi_fn_method_wtxid_uniffi_trait_hash(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long = notStoodIn("uniffi_bdkffi_fn_method_wtxid_uniffi_trait_hash")
    fun uniffi_bdkffi_fn_method_wtxid_uniffi_trait_ord_cmp(ptr: Long, other: Long, uniffi_out_err: UniffiRustCallStatus): Byte = notStoodIn("uniffi_bdkffi_fn_method_wtxid_uniffi_trait_ord_cmp")
}
