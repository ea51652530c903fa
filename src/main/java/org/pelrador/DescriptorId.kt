package org.pelrador

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class DescriptorId: Disposable, AutoCloseable, DescriptorIdInterface, Comparable<DescriptorId>
{

    /**
     * The handle is registered with the cleaner so it is still freed if this object becomes
     * unreachable without destroy() or close() being called.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Use this constructor for "no handle" cases, i.e. an interface that only has trait methods.
    //
    // Only implement for interfaces.  Objects without a handle will throw an exception when
    // callWithHandle() is called, since no handle can be cloned for them.
    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(this.handle))
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner's reference, which destroy() releases. Each in-flight call adds
     * one, and the handle is freed only when the count reaches 0.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    /**
     * close() only delegates to destroy(), so a `use` block frees the handle. A second close()
     * does nothing because wasDestroyed is already set.
     */
    @Synchronized
    override fun close() {
        destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps c + 1 from wrapping negative, which would corrupt
            // the count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a fresh clone from uniffiCloneHandle(), never the stored handle
            // itself.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Clones the underlying Rust handle so it can be passed into a call.
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_bdkffi_fn_clone_descriptorid(handle, status)
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_bdkffi_fn_free_descriptorid(handle, status)
            }
        }
    }

    /**
     * Get a serialized descriptor ID.
     */
    @Throws(
        )
    override fun `serialize`(): kotlin.ByteArray {
        return FfiConverterByteArray.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_descriptorid_serialize(
        it, _status)
}
    }
    )
    }
    

    /**
     * Parse a descriptor ID from bytes.
     */
    companion object {
        @Throws(HashParseException::class)
        fun `fromBytes`(`bytes`: kotlin.ByteArray): DescriptorId {
            // Malformed input is reported as HashParseException rather than returning a
            // DescriptorId.
            return FfiConverterTypeDescriptorId.lift(
            uniffiRustCallWithError(HashParseException) { _status ->
            UniffiLib.uniffi_bdkffi_fn_constructor_descriptorid_from_bytes(
                FfiConverterByteArray.lower(`bytes`), _status)
        }
            )
        }
        
        /**
     * Parse a descriptor ID from a string (hex).
     */
        @Throws(HashParseException::class)
        fun `fromString`(`hex`: kotlin.String): DescriptorId {
            return FfiConverterTypeDescriptorId.lift(
            uniffiRustCallWithError(HashParseException) { _status ->
            UniffiLib.uniffi_bdkffi_fn_constructor_descriptorid_from_string(
                FfiConverterString.lower(`hex`), _status)
        }
            )
        }
        
    }
    /**
     * Return the string representation of this descriptor id.
     */
    override fun `toString`(): String {
        return FfiConverterString.lift(
            callWithHandle {
                uniffiRustCall { _status ->
                    UniffiLib.uniffi_bdkffi_fn_method_descriptorid_uniffi_trait_display(
                        it, _status
                    )
                }
            }
        )
    }
    override fun equals(other: Any?): Boolean {
        // Non-DescriptorId values return false without any native call.
        if (other !is DescriptorId) return false
            return FfiConverterBoolean.lift(
                callWithHandle {
                    uniffiRustCall { _status ->
                        UniffiLib.uniffi_bdkffi_fn_method_descriptorid_uniffi_trait_eq_eq(
                            it, FfiConverterTypeDescriptorId.lower(other),_status
                        )
                    }
                }
            )
    }

        override fun hashCode(): Int {
            // The native hash is a ULong, and toInt() keeps only its low 32 bits.
            return FfiConverterULong.lift(
                callWithHandle {
                    uniffiRustCall { _status ->
                        UniffiLib.uniffi_bdkffi_fn_method_descriptorid_uniffi_trait_hash(
                            it, _status
                        )
                    }
                }
            ).toInt()
        }

        override fun compareTo(other: DescriptorId): Int {
            // The native comparison comes back as a Byte, and toInt() sign-extends it, so
            // negative, zero and positive results are preserved.
            return FfiConverterByte.lift(
                callWithHandle {
                    uniffiRustCall { _status ->
                        UniffiLib.uniffi_bdkffi_fn_method_descriptorid_uniffi_trait_ord_cmp(
                            it, FfiConverterTypeDescriptorId.lower(other),_status
                        )
                    }
                }
            ).toInt()
        }


}
