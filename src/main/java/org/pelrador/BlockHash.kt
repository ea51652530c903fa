package org.pelrador

import java.nio.ByteBuffer

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A block hash.
 */
open class BlockHash: Disposable, AutoCloseable, BlockHashInterface, Comparable<BlockHash> {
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
                UniffiLib.uniffi_bdkffi_fn_free_blockhash(handle, status)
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
            UniffiLib.uniffi_bdkffi_fn_clone_blockhash(handle, status)
        }
    }

    override fun `serialize`(): ByteArray {
        return FfiConverterByteArray.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_blockhash_serialize(it, _status)
}
    })
    }

    override fun toString(): String {
        return FfiConverterString.lift(
            callWithHandle {
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_bdkffi_fn_method_blockhash_uniffi_trait_display(it, _status)
                }
            }
        )
    }

    override fun equals(other: Any?): Boolean {
        if (other !is BlockHash) return false
        return FfiConverterBoolean.lift(
            callWithHandle {
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_bdkffi_fn_method_blockhash_uniffi_trait_eq_eq(it, FfiConverterTypeBlockHash.lower(other), _status)
                }
            }
        )
    }

    override fun hashCode(): Int {
        return FfiConverterULong.lift(
            callWithHandle {
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_bdkffi_fn_method_blockhash_uniffi_trait_hash(it, _status)
                }
            }
        ).toInt()
    }

    override fun compareTo(other: BlockHash): Int {
        return FfiConverterByte.lift(
            callWithHandle {
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_bdkffi_fn_method_blockhash_uniffi_trait_ord_cmp(it, FfiConverterTypeBlockHash.lower(other), _status)
                }
            }
        ).toInt()
    }

    companion object {
        /**
         * A block hash from its 32 bytes (internal order).
         */
        @Throws(HashParseException::class)
        fun `fromBytes`(`bytes`: ByteArray): BlockHash {
            return FfiConverterTypeBlockHash.lift(
    uniffiRustCallWithError(HashParseException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_constructor_blockhash_from_bytes(
        FfiConverterByteArray.lower(`bytes`), _status)
})
        }

        /**
         * A block hash from its hex form (display order).
         */
        @Throws(HashParseException::class)
        fun `fromString`(`hex`: String): BlockHash {
            return FfiConverterTypeBlockHash.lift(
    uniffiRustCallWithError(HashParseException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_constructor_blockhash_from_string(
        FfiConverterString.lower(`hex`), _status)
})
        }
    }
}

public object FfiConverterTypeBlockHash: FfiConverter<BlockHash, Long> {
    override fun lower(value: BlockHash): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): BlockHash {
        return BlockHash(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): BlockHash {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: BlockHash) = 8UL

    override fun write(value: BlockHash, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
