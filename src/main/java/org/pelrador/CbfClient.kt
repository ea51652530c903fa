package org.pelrador

import java.nio.ByteBuffer

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Talks to a running compact block filter node.
 */
open class CbfClient: Disposable, AutoCloseable, CbfClientInterface {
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
                UniffiLib.uniffi_bdkffi_fn_free_cbfclient(handle, status)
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
            UniffiLib.uniffi_bdkffi_fn_clone_cbfclient(handle, status)
        }
    }

    @Throws(CbfException::class)
    override suspend fun `broadcast`(`transaction`: Transaction): Wtxid {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_bdkffi_fn_method_cbfclient_broadcast(uniffiHandle, FfiConverterTypeTransaction.lower(`transaction`))
            },
            { future, callback, continuation -> UniffiLib.ffi_bdkffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_bdkffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_bdkffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterTypeWtxid.lift(it) },
            // Error FFI converter
            CbfException,
        )
    }

    @Throws(CbfException::class)
    override suspend fun `nextInfo`(): Info {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_bdkffi_fn_method_cbfclient_next_info(uniffiHandle)
            },
            { future, callback, continuation -> UniffiLib.ffi_bdkffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_bdkffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_bdkffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeInfo.lift(it) },
            // Error FFI converter
            CbfException,
        )
    }

    @Throws(CbfException::class)
    override suspend fun `nextWarning`(): Warning {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_bdkffi_fn_method_cbfclient_next_warning(uniffiHandle)
            },
            { future, callback, continuation -> UniffiLib.ffi_bdkffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_bdkffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_bdkffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeWarning.lift(it) },
            // Error FFI converter
            CbfException,
        )
    }

    @Throws(CbfException::class)
    override fun `shutdown`() =
        callWithHandle {
    uniffiRustCallWithError(CbfException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_cbfclient_shutdown(it, _status)
}
    }

    @Throws(CbfException::class)
    override suspend fun `update`(): Update {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_bdkffi_fn_method_cbfclient_update(uniffiHandle)
            },
            { future, callback, continuation -> UniffiLib.ffi_bdkffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_bdkffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_bdkffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterTypeUpdate.lift(it) },
            // Error FFI converter
            CbfException,
        )
    }

    companion object
}

public object FfiConverterTypeCbfClient: FfiConverter<CbfClient, Long> {
    override fun lower(value: CbfClient): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): CbfClient {
        return CbfClient(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): CbfClient {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: CbfClient) = 8UL

    override fun write(value: CbfClient, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
