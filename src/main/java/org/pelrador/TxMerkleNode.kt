/*
 * Wraps a native merkle node reached through a Long handle and exposes its serialized bytes,
 * display string, equality, hash and ordering by calling UniffiLib functions. Lifetime is tracked
 * by callCounter: it starts at 1 for the owner, each callWithHandle adds 1 while it runs, and
 * destroy removes the owner's 1. Whichever decrement reaches 0 runs cleanable.clean(), which frees
 * the native object through UniffiCleanAction. Each native method call receives a fresh handle
 * from uniffiCloneHandle, not the stored one.
 */
package org.pelrador

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class TxMerkleNode: Disposable, AutoCloseable, TxMerkleNodeInterface, Comparable<TxMerkleNode> {

    /**
     * Takes over an existing native handle and registers a clean action bound to that same handle
     * value.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long)  {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object.
     *
     * **WARNING:** Any attempt to actually use this object will fail.
     */
    constructor(noHandle: NoHandle) {
        // A handle of 0 marks the fake object: uniffiCloneHandle throws for it and
        // UniffiCleanAction skips the free.
        this.handle = 0
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(0))
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Counts the owner reference plus every call in progress; 0 means the native object has been
     * freed.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    /**
     * If a call is running, destroy only lowers the count. For example, 2 drops to 1 here, and the
     * call's own decrement to 0 does the cleanup.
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

    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Adds 1 to the count before running the block, so a concurrent destroy cannot reach 0 and
     * free the object mid-call.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Once the count is 0, cleanup has run, so no new call may start.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a cloned handle, and the finally decrement runs even if the native
            // call throws.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        // Asks the native side for a new handle to the same node.
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_bdkffi_fn_clone_txmerklenode(handle, status)
        }
    }

    
    override fun `serialize`(): kotlin.ByteArray {
        return callWithHandle {
            FfiConverterByteArray.lift(
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_bdkffi_fn_method_txmerklenode_serialize(
                    it,  _status)
        }
            )
    }
    }

    companion object {
        
        /**
         * Bytes that the native side rejects are reported as HashParseException instead of
         * producing an object.
         */
        @Throws(HashParseException::class)fun `fromBytes`(`bytes`: kotlin.ByteArray): TxMerkleNode {
            return FfiConverterTypeTxMerkleNode.lift(
            uniffiRustCallWithError(HashParseException) { _status ->
                UniffiLib.uniffi_bdkffi_fn_constructor_txmerklenode_from_bytes(
                    FfiConverterByteArray.lower(`bytes`),_status)
        }
            )
    }
        
        @Throws(HashParseException::class)fun `fromString`(`hex`: kotlin.String): TxMerkleNode {
            return FfiConverterTypeTxMerkleNode.lift(
            uniffiRustCallWithError(HashParseException) { _status ->
                UniffiLib.uniffi_bdkffi_fn_constructor_txmerklenode_from_string(
                    FfiConverterString.lower(`hex`),_status)
        }
            )
    }
        
    }

    
    
        override fun toString(): kotlin.String {
            return callWithHandle {
            FfiConverterString.lift(
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_bdkffi_fn_method_txmerklenode_uniffi_trait_display(
                    it,  _status)
        }
            )
    }
    }
    
    override fun equals(other: Any?): kotlin.Boolean {
        if (other !is TxMerkleNode) {
            return false
        }
        // The argument is lowered to its own native handle, so both objects take part in the
        // native comparison.
        return callWithHandle {
            FfiConverterBoolean.lift(
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_bdkffi_fn_method_txmerklenode_uniffi_trait_eq_eq(
                    it, FfiConverterTypeTxMerkleNode.lower(other), _status)
        }
            )
    }
    }

    
    override fun hashCode(): Int {
        return callWithHandle {
            // The native 64-bit unsigned hash is cut to its low 32 bits by toInt.
            FfiConverterULong.lift(
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_bdkffi_fn_method_txmerklenode_uniffi_trait_hash(
                    it,  _status)
        }
            ).toInt()
    }
    }
    
    override fun compareTo(other: TxMerkleNode): kotlin.Int {
        return callWithHandle {
            // The native result is a signed byte, widened to Int for Comparable.
            FfiConverterByte.lift(
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_bdkffi_fn_method_txmerklenode_uniffi_trait_ord_cmp(
                    it, FfiConverterTypeTxMerkleNode.lower(other), _status)
        }
            ).toInt()
    }
    }
    

    

    
    /**
     * Keeps only the Long handle, so the clean action has no reference to the wrapper object.
     */
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_bdkffi_fn_free_txmerklenode(handle, status)
            }
        }
    }

    
}
