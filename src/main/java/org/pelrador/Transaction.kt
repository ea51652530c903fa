/*
 * Wraps a transaction object that lives on the Rust side behind a Long handle, and exposes its
 * queries as Kotlin methods. Each query goes through callWithHandle, which raises a shared call
 * counter, hands the native function the handle returned by uniffiCloneHandle, checks the returned
 * call status, and releases the counter; the raw result is then turned into a Kotlin value by an
 * FfiConverter lift. The counter starts at 1 for the object's own reference. destroy or close
 * drops that reference, and whichever decrement reaches zero runs cleanable.clean(), which frees
 * the native handle through UniffiCleanAction. After that, every further call throws
 * IllegalStateException.
 */
package org.pelrador

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class Transaction : Disposable, AutoCloseable, TransactionInterface {
    /**
     * Takes over an already created native handle; the marker argument only picks this overload.
     * The handle is freed once, by the clean action, when the call counter reaches zero.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle

        // The cleanable is created before the constructor returns, so it already exists when
        // destroy or callWithHandle first calls clean().
        cleanable =
            UniffiLib.CLEANER.register(
                this,
                UniffiCleanAction(handle),
            )
    }

    /**
     * Builds an object with handle 0. Its clean action returns early, and uniffiCloneHandle throws
     * InternalException, so every native-backed method fails. For example, computeTxid raises the
     * counter from 1 to 2, the clone throws, and the finally block lowers it back to 1.
     */
    constructor(noHandle: NoHandle) {
        handle = 0
        cleanable =
            UniffiLib.CLEANER.register(
                this,
                UniffiCleanAction(handle),
            )
    }

    /**
     * The object's own reference, which is never passed to a native method directly; each call
     * passes the value returned by uniffiCloneHandle instead.
     */
    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * Ensures the initial reference in callCounter is released at most once, however often destroy
     * or close is called.
     */
    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Holds 1 for the object itself plus 1 for each call in flight. Example: two concurrent calls
     * make it 3; destroy drops it to 2; the calls finish at 1 and then 0, and the last one to
     * finish frees the handle.
     */
    private val callCounter = AtomicLong(1)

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
     * Lets use { } blocks release the object. Repeated close calls have no extra effect because
     * destroy only acts on its first call.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // A snapshot only; if another thread changes the counter before the compare-and-set
            // below, the loop reads it again.
            val c = this.callCounter.get()
            // Zero means the last reference is gone and the handle is freed or being freed, so the
            // call must not start.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses to increment past the largest Long value, which would wrap the counter to a
            // negative number.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in flight, this decrement is the one that
                // reaches zero, so the handle is freed here rather than in destroy.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs when cleanable.clean() is called after the counter reaches zero.
         */
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_bdkffi_fn_free_transaction(handle, status)
            // Checks the status of the free call using the handler that has no typed error.
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    // Make a new value of this type that can be sent to Rust.
    //
    // This must be a valid handle or FFI function that expects a handle will fail.
    fun uniffiCloneHandle(): Long {
        // Zero marks an object built with NoHandle, which has no native value to clone.
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        val status = UniffiRustCallStatus()
        val cloned = UniffiLib.uniffi_bdkffi_fn_clone_transaction(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return cloned
    }

    /**
     * Parses raw transaction bytes on the native side. kotlin.run lets the native call run inside
     * the delegation to the handle constructor. A parse failure is raised as TransactionException.
     */
    @Throws(TransactionException::class)
    constructor(transactionBytes: ByteArray) : this(
        UniffiWithHandle,
        kotlin.run {
            val status = UniffiRustCallStatus()
            val newHandle =
                UniffiLib.uniffi_bdkffi_fn_constructor_transaction_new(
                    FfiConverterByteArray.lower(transactionBytes),
                    status,
                )
            // The status is checked before the handle is returned, so a failed parse throws before
            // the handle constructor runs and no cleaner is registered.
            uniffiCheckCallStatus(TransactionException.ErrorHandler, status)
            newHandle
        },
    )

    /**
     * Every query below follows this pattern: a native call under callWithHandle, a status check
     * with the handler that has no typed error, and a lift of the raw result into the Kotlin
     * return type.
     */
    override fun computeTxid(): Txid =
        FfiConverterTypeTxid.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_compute_txid(
                        it,
                        status,
                    )
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )

    override fun computeWtxid(): Wtxid =
        FfiConverterTypeWtxid.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_compute_wtxid(
                        it,
                        status,
                    )
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )

    /**
     * The native result is lifted into a List of TxIn by the sequence converter.
     */
    override fun input(): List<TxIn> =
        FfiConverterSequenceTypeTxIn.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_input(
                        it,
                        status,
                    )
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )

    override fun isCoinbase(): kotlin.Boolean =
        FfiConverterBoolean.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_is_coinbase(
                        it,
                        status,
                    )
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )

    override fun isExplicitlyRbf(): kotlin.Boolean =
        FfiConverterBoolean.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_is_explicitly_rbf(
                        it,
                        status,
                    )
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )

    override fun isLockTimeEnabled(): kotlin.Boolean =
        FfiConverterBoolean.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_is_lock_time_enabled(
                        it,
                        status,
                    )
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )

    /**
     * The native result is lifted as an unsigned 32-bit value.
     */
    override fun lockTime(): UInt =
        FfiConverterUInt.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_lock_time(
                        it,
                        status,
                    )
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )

    /**
     * The native result is lifted into a List of TxOut, in the same way input() builds its list.
     */
    override fun output(): List<TxOut> =
        FfiConverterSequenceTypeTxOut.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_output(
                        it,
                        status,
                    )
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )

    /**
     * The result is lifted into a ByteArray by the same converter that the byte-array constructor
     * uses to lower its input.
     */
    override fun serialize(): ByteArray =
        FfiConverterByteArray.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_serialize(
                        it,
                        status,
                    )
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )

    /**
     * totalSize, vsize and weight are each lifted as an unsigned 64-bit value.
     */
    override fun totalSize(): ULong =
        FfiConverterULong.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_total_size(
                        it,
                        status,
                    )
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )

    override fun version(): Int =
        FfiConverterInt.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_version(
                        it,
                        status,
                    )
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )

    override fun vsize(): ULong =
        FfiConverterULong.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_vsize(
                        it,
                        status,
                    )
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )

    override fun weight(): ULong =
        FfiConverterULong.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_weight(
                        it,
                        status,
                    )
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )

    /**
     * Text comes from the native display function, so printing or logging a destroyed object
     * throws IllegalStateException.
     */
    override fun toString(): String =
        FfiConverterString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_uniffi_trait_display(
                        it,
                        status,
                    )
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )

    override fun equals(other: Any?): kotlin.Boolean {
        // Any other type, including null, returns false without a native call.
        val other = other as? Transaction ?: return false
        return FfiConverterBoolean.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result =
                    UniffiLib.uniffi_bdkffi_fn_method_transaction_uniffi_trait_eq_eq(it, FfiConverterTypeTransaction.lower(other), status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            },
        )
    }

    /**
     * Declared empty; it lets other code add extension members that callers reach through the
     * class name.
     */
    companion object
}
