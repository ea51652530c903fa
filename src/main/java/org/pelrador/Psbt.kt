package org.pelrador

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A partially signed bitcoin transaction (BIP 174).
 */
open class Psbt: Disposable, AutoCloseable, PsbtInterface {
    /**
     * @suppress
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     * An object with no Rust counterpart: any call on it fails in [uniffiCloneHandle].
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(0L))
    }

    /**
     * Parses a base64 PSBT.
     */
    @Throws(PsbtParseException::class)
    constructor(`psbtBase64`: String) :
        this(UniffiWithHandle, uniffiRustCallWithError(PsbtParseException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_constructor_psbt_new(
        FfiConverterString.lower(`psbtBase64`), _status)
})

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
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
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_bdkffi_fn_free_psbt(handle, status)
            }
        }
    }

    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_bdkffi_fn_clone_psbt(handle, status)
        }
    }

    @Throws(PsbtException::class)
    override fun `combine`(`other`: Psbt): Psbt {
        return FfiConverterTypePsbt.lift(
    callWithHandle {
    uniffiRustCallWithError(PsbtException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_psbt_combine(it,
        FfiConverterTypePsbt.lower(`other`), _status)
}
    })
    }

    @Throws(ExtractTxException::class)
    override fun `extractTx`(): Transaction {
        return FfiConverterTypeTransaction.lift(
    callWithHandle {
    uniffiRustCallWithError(ExtractTxException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_psbt_extract_tx(it, _status)
}
    })
    }

    @Throws(PsbtException::class)
    override fun `fee`(): ULong {
        return FfiConverterULong.lift(
    callWithHandle {
    uniffiRustCallWithError(PsbtException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_psbt_fee(it, _status)
}
    })
    }

    override fun `finalize`(): FinalizedPsbtResult {
        return FfiConverterTypeFinalizedPsbtResult.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_psbt_finalize(it, _status)
}
    })
    }

    override fun `input`(): List<Input> {
        return FfiConverterSequenceTypeInput.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_psbt_input(it, _status)
}
    })
    }

    override fun `serialize`(): String {
        return FfiConverterString.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_psbt_serialize(it, _status)
}
    })
    }

    companion object
}
