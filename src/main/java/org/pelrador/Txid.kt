package org.pelrador

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A Bitcoin transaction hash/transaction ID.
 */
public open class Txid: Disposable, AutoCloseable, TxidInterface, Comparable<Txid>
    {

    /**
     * @suppress
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // Registering with the cleaner frees the native object if this wrapper becomes unreachable
        // without destroy() or close() being called.
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A handle of 0 marks "no native object": the clean action returns early and
        // uniffiCloneHandle throws.
        this.handle = 0L
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(0L))
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner's reference, which destroy() removes. Each call in progress adds
     * 1. The native object is freed only when the count reaches 0.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    /**
     * A second call does nothing. If a call is still running, the free is left to that call's
     * finally block.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    /**
     * destroy() is already guarded by compareAndSet, so the lock only serialises callers of
     * close().
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Example: the counter is 1 and a call raises it to 2. destroy() during the call drops it to
     * 1. When the call ends it drops to 0 and clean() runs.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Without this check, c + 1 would wrap to a negative value and the count could never
            // return to 0.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a fresh clone, not handle itself. For a NoHandle object this throws
            // after the increment, and finally still undoes it.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs at most once, either from clean() or from the cleaner after this wrapper is
         * unreachable.
         */
        override fun run() {
            // Objects made without a native handle have nothing to free.
            if (handle == 0L) {
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_bdkffi_fn_free_txid(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    /**
     * Every call asks the native side for a new handle. It fails for objects built with NoHandle.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        val status = UniffiRustCallStatus()
        val clonedHandle = UniffiLib.uniffi_bdkffi_fn_clone_txid(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return clonedHandle
    }

    companion object {
        /**
         * Construct [Txid] from a byte array.
         */
        @Throws(HashParseException::class)
        public fun fromBytes(@Suppress("NAME_SHADOWING") bytes: kotlin.ByteArray): Txid =
            FfiConverterTypeTxid.lift(
                UniffiRustCallStatus().let { _status ->
                    val value = UniffiLib.uniffi_bdkffi_fn_constructor_txid_from_bytes(
                        FfiConverterByteArray.lower(bytes), _status)
                    // A native error is thrown as HashParseException, so lift runs only on
                    // success.
                    uniffiCheckCallStatus(HashParseException, _status)
                    value
                }
            )


        /**
         * Construct [Txid] from a transaction hash hex string.
         */
        @Throws(HashParseException::class)
        public fun fromString(@Suppress("NAME_SHADOWING") hex: kotlin.String): Txid =
            FfiConverterTypeTxid.lift(
                UniffiRustCallStatus().let { _status ->
                    val value = UniffiLib.uniffi_bdkffi_fn_constructor_txid_from_string(
                        FfiConverterString.lower(hex), _status)
                    uniffiCheckCallStatus(HashParseException, _status)
                    value
                }
            )


    }

    /**
     * Get a copy of the underlying transaction ID byte array.
     */
    override fun serialize(): kotlin.ByteArray =
        FfiConverterByteArray.lift(
            callWithHandle {
    UniffiRustCallStatus().let { _status ->
    val value = UniffiLib.uniffi_bdkffi_fn_method_txid_serialize(
        it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    value
}
}
        )
    



        /**
         * The text comes from the native Display implementation.
         */
        override fun toString(): kotlin.String =
            FfiConverterString.lift(
                callWithHandle {
    UniffiRustCallStatus().let { _status ->
    val value = UniffiLib.uniffi_bdkffi_fn_method_txid_uniffi_trait_display(
        it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    value
}
}
            )
    
    
    override fun equals(other: kotlin.Any?): kotlin.Boolean {
        // Non-Txid values return false without crossing into native code.
        if (other !is Txid) return false
        return FfiConverterBoolean.lift(
            callWithHandle {
    UniffiRustCallStatus().let { _status ->
    val value = UniffiLib.uniffi_bdkffi_fn_method_txid_uniffi_trait_eq_eq(
        it, FfiConverterTypeTxid.lower(other), _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    value
}
}
        )
    }
    

    /**
     * The native hash is 64 bits, and toInt keeps the low 32. Example: 0x1_0000_0005 becomes 5.
     */
    override fun hashCode(): kotlin.Int =
        FfiConverterULong.lift(
            callWithHandle {
    UniffiRustCallStatus().let { _status ->
    val value = UniffiLib.uniffi_bdkffi_fn_method_txid_uniffi_trait_hash(
        it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    value
}
}
        ).toInt()
        
        
    /**
     * The native ordering comes back as a byte and is widened with its sign. Callers should rely
     * only on the sign.
     */
    public override operator fun compareTo(other: Txid): Int = FfiConverterByte.lift(
        callWithHandle {
    UniffiRustCallStatus().let { _status ->
    val value = UniffiLib.uniffi_bdkffi_fn_method_txid_uniffi_trait_ord_cmp(
        it, FfiConverterTypeTxid.lower(other), _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    value
}
}
    ).toInt()
    
    
}
