package org.pelrador

import java.nio.ByteBuffer

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * An output descriptor, such as `wpkh(KEY)` or `pkh(KEY)`, with or without its private key.
 */
open class Descriptor: Disposable, AutoCloseable, DescriptorInterface {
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
     * Parses [descriptor]; keys must belong to [networkKind].
     */
    @Throws(DescriptorException::class)
    constructor(`descriptor`: String, `networkKind`: NetworkKind) :
        this(UniffiWithHandle, uniffiRustCallWithError(DescriptorException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_constructor_descriptor_new(
        FfiConverterString.lower(`descriptor`),
        FfiConverterTypeNetworkKind.lower(`networkKind`), _status)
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
                UniffiLib.uniffi_bdkffi_fn_free_descriptor(handle, status)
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
            UniffiLib.uniffi_bdkffi_fn_clone_descriptor(handle, status)
        }
    }

    override fun `deriveAddress`(`index`: UInt, `network`: Network): Address {
        return FfiConverterTypeAddress.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_descriptor_derive_address(it,
        FfiConverterUInt.lower(`index`),
        FfiConverterTypeNetwork.lower(`network`), _status)
}
    })
    }

    override fun `descType`(): DescriptorType {
        return FfiConverterTypeDescriptorType.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_descriptor_desc_type(it, _status)
}
    })
    }

    override fun `descriptorId`(): DescriptorId {
        return FfiConverterTypeDescriptorId.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_descriptor_descriptor_id(it, _status)
}
    })
    }

    override fun `hasWildcard`(): Boolean {
        return FfiConverterBoolean.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_descriptor_has_wildcard(it, _status)
}
    })
    }

    override fun `isMultipath`(): Boolean {
        return FfiConverterBoolean.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_descriptor_is_multipath(it, _status)
}
    })
    }

    override fun `maxWeightToSatisfy`(): ULong {
        return FfiConverterULong.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_descriptor_max_weight_to_satisfy(it, _status)
}
    })
    }

    override fun `sanityCheck`() =
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_descriptor_sanity_check(it, _status)
}
    }

    override fun `toSingleDescriptors`(): List<Descriptor> {
        return FfiConverterSequenceTypeDescriptor.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_descriptor_to_single_descriptors(it, _status)
}
    })
    }

    override fun `toStringWithSecret`(): String {
        return FfiConverterString.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_descriptor_to_string_with_secret(it, _status)
}
    })
    }

    override fun toString(): String {
        return FfiConverterString.lift(
            callWithHandle {
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_bdkffi_fn_method_descriptor_uniffi_trait_display(it, _status)
                }
            }
        )
    }

    companion object
}

public object FfiConverterTypeDescriptor: FfiConverter<Descriptor, Long> {
    override fun lower(value: Descriptor): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Descriptor {
        return Descriptor(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Descriptor {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Descriptor) = 8UL

    override fun write(value: Descriptor, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
