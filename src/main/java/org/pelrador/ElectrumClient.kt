package org.pelrador

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Client interface for communicating with an Electrum server.
 */
@Suppress("UNNECESSARY_SAFE_CALL")
open class ElectrumClient : Disposable, AutoCloseable, ElectrumClientInterface {

    @Suppress("ConvertSecondaryConstructorToPrimary")
    constructor(
        `url`: kotlin.String,
        `socks5`: kotlin.String? = null,
        `timeout`: kotlin.UByte? = null,
        `retry`: kotlin.UByte? = null,
        `validateDomain`: kotlin.Boolean = true,
    ) :
        this(UniffiWithHandle, 
        
    kotlin.run {
        // The status is checked before the handle is returned, so a failed connection throws
        // ElectrumException and no object or cleaner registration is created.
        val status = UniffiRustCallStatus()
        val newHandle = UniffiLib.uniffi_bdkffi_fn_constructor_electrumclient_new(
        FfiConverterString.lower(`url`),
        FfiConverterOptionalString.lower(`socks5`),
        FfiConverterOptionalUByte.lower(`timeout`),
        FfiConverterOptionalUByte.lower(`retry`),
        FfiConverterBoolean.lower(`validateDomain`),status)
        uniffiCheckCallStatus(ElectrumException.ErrorHandler, status)
        newHandle
}
        )

    /**
     * Disconnect and clean up resources.
     */
    override fun destroy() {
        // Only the first destroy gets past this check, so the owning reference held since
        // construction is given up exactly once, however often destroy or close is called.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // If calls are still running, the count stays above zero and the last call to finish
            // does the cleanup. For example, the count goes from 1 to 2 during a call, destroy
            // takes it to 1, and the call ending takes it to 0 and cleans.
            if (this.callCounter.decrementAndGet() == 0L) {
                this.cleanable.clean()
            }
        }
    }

    /**
     * Repeated or concurrent calls are already harmless through destroy's compareAndSet; this only
     * serializes close callers.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }


    /**
     * The counter starts at 1 for the object's own reference. Each call adds one for its duration,
     * so the handle cannot be freed while any call is in flight.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A zero count means destroy has run and no call remains, so the handle may already be
            // freed and must not be used.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // This guards the c + 1 below against wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a clone from uniffiCloneHandle, not the stored handle itself.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement matches the increment performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This branch runs when destroy happened during this call, making this call the
                // last user of the handle.
                this.cleanable.clean()
            }
        }
    }

    // A nested class instead of a closure, so the cleanable's action
    // does not capture `this`.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Zero is the handle value used by the NoHandle constructor.
            if (this.handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_bdkffi_fn_free_electrumclient(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    fun uniffiCloneHandle(): Long {
        // A zero handle has nothing behind it to clone, so every method call on such an object
        // fails here.
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val status = UniffiRustCallStatus()
        val cloned = UniffiLib.uniffi_bdkffi_fn_clone_electrumclient(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return cloned
    }

    // The native handle owned by this object, and the cleanable that frees it.
    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1: the reference owned by this object, released by destroy.
     */
    private val callCounter = AtomicLong(1L)

    // Constructor for the normal case; the clean action skips a zero handle.
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The action holds only the handle value. If destroy is never called, the cleaner
        // registered on `this` is left to run it.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Constructor used for the `NoHandle` case. The handle is zero,
    // so the registered clean action does nothing.
    constructor(withHandle: NoHandle) {
        this.handle = 0L
        // `handle` has just been set to 0L, so the action returns without freeing anything.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Fetches the block [Header] at the given height.
     *
     * @param height of the block for which to fetch the corresponding [Header].
     * @return [Header] at given [height].
     * @throws [ElectrumException] if the request fails.
     */
    @Throws(ElectrumException::class)override fun `blockHeader`(`height`: kotlin.ULong): Header =
        callWithHandle {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.uniffi_bdkffi_fn_method_electrumclient_block_header(it, FfiConverterULong.lower(`height`),_status)
    uniffiCheckCallStatus(ElectrumException.ErrorHandler, _status)
    _result
        }.let {
            // Lifting runs after callWithHandle has released its count; it uses only the returned
            // value, not the handle.
            FfiConverterTypeHeader.lift(it)
        }

    

    /**
     * Pops a header notification from the [ElectrumClient].
     *
     * @returns [HeaderNotification] if any, or `null` otherwise.
     */
    @Throws(ElectrumException::class)override fun `blockHeadersPop`(): HeaderNotification? =
        callWithHandle {
    val _status = UniffiRustCallStatus()
    // Per the doc above, a call with nothing queued returns null rather than throwing.
    val _result = UniffiLib.uniffi_bdkffi_fn_method_electrumclient_block_headers_pop(it,  _status)
    uniffiCheckCallStatus(ElectrumException.ErrorHandler, _status)
    _result
        }.let {
            // The optional converter turns an absent notification into null.
            FfiConverterOptionalTypeHeaderNotification.lift(it)
        }

    

    /**
     * Subscribes to notifications for new block headers.
     *
     * @returns The latest block header.
     */
    @Throws(ElectrumException::class)override fun `blockHeadersSubscribe`(): HeaderNotification =
        callWithHandle {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.uniffi_bdkffi_fn_method_electrumclient_block_headers_subscribe(it,  _status)
    uniffiCheckCallStatus(ElectrumException.ErrorHandler, _status)
    _result
        }.let {
            FfiConverterTypeHeaderNotification.lift(it)
        }

    

    /**
     * Estimates the fee rate needed to get into a block within target `number` of blocks.
     */
    @Throws(ElectrumException::class)override fun `estimateFee`(`number`: kotlin.ULong): kotlin.Double =
        callWithHandle {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.uniffi_bdkffi_fn_method_electrumclient_estimate_fee(it, FfiConverterULong.lower(`number`),_status)
    uniffiCheckCallStatus(ElectrumException.ErrorHandler, _status)
    _result
        }.let {
            FfiConverterDouble.lift(it)
        }

    

    /**
     * Fetches a [Transaction] given its `txid`.
     *
     * @param txid [Txid] of the transaction to fetch.
     *
     * @returns the fetched [Transaction].
     *
     * @throws [ElectrumException] if the request fails.
     */
    @Throws(ElectrumException::class)override fun `fetchTx`(`txid`: Txid): Transaction =
        callWithHandle {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.uniffi_bdkffi_fn_method_electrumclient_fetch_tx(it, FfiConverterTypeTxid.lower(`txid`),_status)
    uniffiCheckCallStatus(ElectrumException.ErrorHandler, _status)
    _result
        }.let {
            FfiConverterTypeTransaction.lift(it)
        }

    

    /**
     * Performs a full scan of a [FullScanRequest] to gather updates based on provided parameters.
     *
     * @param request the [FullScanRequest] to scan.
     * @param stopGap scan until this many unused addresses are encountered.
     * @param batchSize number of scripts (addresses) fetched at a time.
     * @param fetchPrevTxouts whether to fetch previous [TxOut]s.
     *
     * @returns Update containing the result of the full-scan.
     *
     * @throws [ElectrumException] in case of a failure during the full-scan operation.
     */
    @Throws(ElectrumException::class)override fun `fullScan`(`request`: FullScanRequest, `stopGap`: kotlin.ULong, `batchSize`: kotlin.ULong, `fetchPrevTxouts`: kotlin.Boolean): Update =
        callWithHandle {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.uniffi_bdkffi_fn_method_electrumclient_full_scan(it, FfiConverterTypeFullScanRequest.lower(`request`), FfiConverterULong.lower(`stopGap`), FfiConverterULong.lower(`batchSize`), FfiConverterBoolean.lower(`fetchPrevTxouts`),_status)
    uniffiCheckCallStatus(ElectrumException.ErrorHandler, _status)
    _result
        }.let {
            FfiConverterTypeUpdate.lift(it)
        }

    

    /**
     * Checks the connection to the configured Electrum server.
     *
     * @throws [ElectrumException] if the ping fails.
     */
    @Throws(ElectrumException::class)override fun `ping`() =
        
    callWithHandle {
    val _status = UniffiRustCallStatus()
    // There is no result to lift; a failed ping surfaces only as the exception from the status
    // check.
    UniffiLib.uniffi_bdkffi_fn_method_electrumclient_ping(it,  _status)
    uniffiCheckCallStatus(ElectrumException.ErrorHandler, _status)
        }

    

    /**
     * The minimum fee accepted by the configured Electrum server.
     *
     * @throws [ElectrumException] if the request fails.
     */
    @Throws(ElectrumException::class)override fun `relayFee`(): kotlin.Double =
        callWithHandle {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.uniffi_bdkffi_fn_method_electrumclient_relay_fee(it,  _status)
    uniffiCheckCallStatus(ElectrumException.ErrorHandler, _status)
    _result
        }.let {
            FfiConverterDouble.lift(it)
        }

    

    /**
     * Query the `server.features` from the server.
     */
    @Throws(ElectrumException::class)override fun `serverFeatures`(): ServerFeaturesRes =
        callWithHandle {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.uniffi_bdkffi_fn_method_electrumclient_server_features(it,  _status)
    uniffiCheckCallStatus(ElectrumException.ErrorHandler, _status)
    _result
        }.let {
            FfiConverterTypeServerFeaturesRes.lift(it)
        }

    

    /**
     * Performs a (partial) sync of a [SyncRequest] with the Electrum server.
     *
     * @param request [SyncRequest] to gather updates for.
     * @param batchSize number of scripts (addresses) fetched at a time.
     * @param fetchPrevTxouts whether to fetch previous [TxOut]s.
     *
     * @returns Update containing the result of the sync.
     *
     * @throws [ElectrumException] in case of a failure during the sync operation.
     */
    @Throws(ElectrumException::class)override fun `sync`(`request`: SyncRequest, `batchSize`: kotlin.ULong, `fetchPrevTxouts`: kotlin.Boolean): Update =
        callWithHandle {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.uniffi_bdkffi_fn_method_electrumclient_sync(it, FfiConverterTypeSyncRequest.lower(`request`), FfiConverterULong.lower(`batchSize`), FfiConverterBoolean.lower(`fetchPrevTxouts`),_status)
    uniffiCheckCallStatus(ElectrumException.ErrorHandler, _status)
    _result
        }.let {
            FfiConverterTypeUpdate.lift(it)
        }

    

    /**
     * Broadcasts the transaction via the configured Electrum server.
     *
     * @param tx the [Transaction] to broadcast.
     *
     * @return [Txid] of the broadcasted [Transaction].
     *
     * @throws [ElectrumException] if the broadcast fails.
     */
    @Throws(ElectrumException::class)override fun `transactionBroadcast`(`tx`: Transaction): Txid =
        callWithHandle {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.uniffi_bdkffi_fn_method_electrumclient_transaction_broadcast(it, FfiConverterTypeTransaction.lower(`tx`),_status)
    uniffiCheckCallStatus(ElectrumException.ErrorHandler, _status)
    _result
        }.let {
            FfiConverterTypeTxid.lift(it)
        }

    

    /**
     * Fetches the raw bytes of a transaction from the configured Electrum server.
     *
     * @param txid [Txid] of the transaction to retrieve.
     *
     * @return the raw bytes of the requested transaction.
     *
     * @throws [ElectrumException] if the request fails.
     */
    @Throws(ElectrumException::class)override fun `transactionGetRaw`(`txid`: Txid): kotlin.ByteArray =
        callWithHandle {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.uniffi_bdkffi_fn_method_electrumclient_transaction_get_raw(it, FfiConverterTypeTxid.lower(`txid`),_status)
    uniffiCheckCallStatus(ElectrumException.ErrorHandler, _status)
    _result
        }.let {
            FfiConverterByteArray.lift(it)
        }

    

    companion object
}
