/*
 * Wraps a native Esplora client object, reached through a Long handle, behind Kotlin methods that
 * lower arguments to FFI form, call the matching native function and lift the result back. Every
 * method runs through callWithHandle, which raises a shared call counter so the native object
 * stays alive for the call and passes the block a handle obtained from uniffiCloneHandle. The
 * counter starts at 1 for the owner. Destroy or close releases that share, and whichever decrement
 * reaches zero cleans the registered cleanable, whose action frees the native object. Native
 * failures surface as EsploraException through its ErrorHandler.
 */
package org.pelrador

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class EsploraClient : Disposable, AutoCloseable, EsploraClientInterface {
    /**
     * Adopts a handle that already refers to a native object and registers a cleanup action for it
     * with UniffiLib.CLEANER, keeping the returned cleanable so destroy or a finishing call can
     * run the free.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Builds a wrapper with handle 0. Its cleanup action returns at once and uniffiCloneHandle
     * throws, so any method call on it fails with InternalException.
     */
    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(0L))
    }

    /**
     * Creates the native client from url and an optional proxy, with null lowered as an absent
     * optional. It hands the returned handle to the handle-adopting constructor. If the native
     * constructor fails, the error is raised through the null error handler and no wrapper is
     * built.
     */
    constructor(`url`: kotlin.String, `proxy`: kotlin.String? = null): this(UniffiWithHandle, uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status -> UniffiLib.uniffi_bdkffi_fn_constructor_esploraclient_new(FfiConverterString.lower(`url`),
        FfiConverterOptionalString.lower(`proxy`),_status)})

    /**
     * Clean up this object, decrementing the reference count and freeing the
     * native resources if the count reaches 0.
     *
     * After calling [destroy], the object should no longer be used, as trying to call a method will result in a `IllegalStateException`.
     */
    override fun destroy() {
        // The flag lets only the first destroy or close drop the owner's share of the counter.
        // Later calls do nothing, so one owner can never decrement the count twice.
        if (this.wasDestroyed.compareAndSet(false, true)) {
          // With no call in flight, the counter goes from 1 to 0 and cleanup happens here. With
          // one call running, it goes from 2 to 1, and that call's finally block later takes it to
          // 0 and cleans.
          if (this.callCounter.decrementAndGet() == 0L) {
              this.cleanable.clean()
          }
        }
    }

    /**
     * Same as [destroy].
     */
    @Synchronized
    override fun close() {
        // Delegates to destroy, so closing after destroy, or closing twice, does nothing more.
        this.destroy()
    }
    /**
     * Set only by destroy. callWithHandle does not read it and relies on the counter instead.
     */
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner's reference, and each in-flight call adds 1. A value of 0 means
     * the cleanable has already been cleaned.
     */
    private val callCounter: AtomicLong = AtomicLong(1L)

    /**
     * A value of 0 marks a wrapper with no native object behind it.
     */
    protected val handle: Long

    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * Every interface method goes through this. Because it is inline, the block's return value and
     * exceptions pass straight through to the caller.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A zero count means the last decrement already cleaned the cleanable, so the native
            // object must not be used.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses at Long.MAX_VALUE so that c + 1 cannot wrap around to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a handle from uniffiCloneHandle, not the stored one. If cloning
            // throws, the finally block still undoes the increment.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                this.cleanable.clean()
            }
        }
    }

    // Frees the native object; holds only the handle, not `this`.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs when the cleanable is cleaned, either from destroy or from callWithHandle's finally
         * block.
         */
        override fun run() {
            // Skips the native free for wrappers built with NoHandle.
            if (this.handle == 0L) {
                return
            }
            uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { status ->
                UniffiLib.uniffi_bdkffi_fn_free_esploraclient(handle, status)
            }
        }
    }

    /**
     * Asks the native side for a clone of the stored handle. callWithHandle calls this once per
     * method call.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { status ->
            UniffiLib.uniffi_bdkffi_fn_clone_esploraclient(handle, status)
        }
    }

    
    /**
     * Unlike the other methods, broadcast lifts nothing. Its result is whatever the native
     * broadcast call returns through callWithHandle.
     */
    @Throws(EsploraException::class)
    override fun `broadcast`(`transaction`: Transaction)
        = callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_broadcast(
        it,
        FfiConverterTypeTransaction.lower(`transaction`),_status)
}
    }
    
    /**
     * Every method from here on follows the same pattern. Arguments are lowered inside the
     * callWithHandle block and the native call runs with the cloned handle. Native errors become
     * EsploraException, and the raw result is lifted only after callWithHandle has released its
     * count.
     */
    @Throws(EsploraException::class)
    override fun `fullScan`(`request`: FullScanRequest, `stopGap`: ULong, `parallelRequests`: ULong): Update
        = FfiConverterTypeUpdate.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_full_scan(
        it,
        FfiConverterTypeFullScanRequest.lower(`request`),
        FfiConverterULong.lower(`stopGap`),
        FfiConverterULong.lower(`parallelRequests`),_status)
}
    })
    
    @Throws(EsploraException::class)
    override fun `getAddressTxs`(`address`: Address, `lastSeen`: Txid?): List<Tx>
        = FfiConverterSequenceTypeTx.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_get_address_txs(
        it,
        FfiConverterTypeAddress.lower(`address`),
        FfiConverterOptionalTypeTxid.lower(`lastSeen`),_status)
}
    })
    
    /**
     * Optional converters lift an absent native result to null. So getBlockByHash, and the other
     * methods returning a nullable type, report a missing result as null rather than throwing.
     */
    @Throws(EsploraException::class)
    override fun `getBlockByHash`(`blockHash`: BlockHash): Block?
        = FfiConverterOptionalTypeBlock.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_get_block_by_hash(
        it,
        FfiConverterTypeBlockHash.lower(`blockHash`),_status)
}
    })
    
    @Throws(EsploraException::class)
    override fun `getBlockHash`(`blockHeight`: UInt): BlockHash
        = FfiConverterTypeBlockHash.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_get_block_hash(
        it,
        FfiConverterUInt.lower(`blockHeight`),_status)
}
    })
    

    /**
     * Get fee estimates for different confirmation targets.
     */
    @Throws(EsploraException::class)
    override fun `getFeeEstimates`(): Map<UShort, Double>
        = FfiConverterMapUShortDouble.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_get_fee_estimates(
        it,_status)
}
    })
    
    @Throws(EsploraException::class)
    override fun `getHeaderByHash`(`blockHash`: BlockHash): Header
        = FfiConverterTypeHeader.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_get_header_by_hash(
        it,
        FfiConverterTypeBlockHash.lower(`blockHash`),_status)
}
    })
    
    @Throws(EsploraException::class)
    override fun `getHeight`(): UInt
        = FfiConverterUInt.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_get_height(
        it,_status)
}
    })
    
    @Throws(EsploraException::class)
    override fun `getMerkleProof`(`txid`: Txid): MerkleProof?
        = FfiConverterOptionalTypeMerkleProof.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_get_merkle_proof(
        it,
        FfiConverterTypeTxid.lower(`txid`),_status)
}
    })
    
    @Throws(EsploraException::class)
    override fun `getOutputStatus`(`txid`: Txid, `vout`: ULong): OutputStatus?
        = FfiConverterOptionalTypeOutputStatus.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_get_output_status(
        it,
        FfiConverterTypeTxid.lower(`txid`),
        FfiConverterULong.lower(`vout`),_status)
}
    })
    
    @Throws(EsploraException::class)
    override fun `getTipHash`(): BlockHash
        = FfiConverterTypeBlockHash.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_get_tip_hash(
        it,_status)
}
    })
    
    @Throws(EsploraException::class)
    override fun `getTx`(`txid`: Txid): Transaction?
        = FfiConverterOptionalTypeTransaction.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_get_tx(
        it,
        FfiConverterTypeTxid.lower(`txid`),_status)
}
    })
    
    @Throws(EsploraException::class)
    override fun `getTxInfo`(`txid`: Txid): Tx?
        = FfiConverterOptionalTypeTx.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_get_tx_info(
        it,
        FfiConverterTypeTxid.lower(`txid`),_status)
}
    })
    
    /**
     * Lifts a non-optional Transaction through its own native function. getTx, by contrast, goes
     * through the Optional converter and can return null.
     */
    @Throws(EsploraException::class)
    override fun `getTxNoOpt`(`txid`: Txid): Transaction
        = FfiConverterTypeTransaction.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_get_tx_no_opt(
        it,
        FfiConverterTypeTxid.lower(`txid`),_status)
}
    })
    
    @Throws(EsploraException::class)
    override fun `getTxStatus`(`txid`: Txid): TxStatus
        = FfiConverterTypeTxStatus.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_get_tx_status(
        it,
        FfiConverterTypeTxid.lower(`txid`),_status)
}
    })
    
    @Throws(EsploraException::class)
    override fun `getTxidAtBlockIndex`(`blockHash`: BlockHash, `index`: ULong): Txid?
        = FfiConverterOptionalTypeTxid.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_get_txid_at_block_index(
        it,
        FfiConverterTypeBlockHash.lower(`blockHash`),
        FfiConverterULong.lower(`index`),_status)
}
    })
    
    /**
     * Unlike fullScan, sync takes no stopGap. Both lift their native result as an Update.
     */
    @Throws(EsploraException::class)
    override fun `sync`(`request`: SyncRequest, `parallelRequests`: ULong): Update
        = FfiConverterTypeUpdate.lift(callWithHandle {
    uniffiRustCallWithError(EsploraException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_esploraclient_sync(
        it,
        FfiConverterTypeSyncRequest.lower(`request`),
        FfiConverterULong.lower(`parallelRequests`),_status)
}
    })
    
    /**
     * An empty companion object lets extension functions be declared on EsploraClient.Companion.
     */
    companion object
}
