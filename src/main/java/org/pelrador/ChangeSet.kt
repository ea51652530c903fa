/*
 * Wraps a native changeset object behind a numeric handle and exposes its descriptors, network,
 * chain, graph, indexer and locked-outpoint parts as Kotlin values. Instances come from the
 * no-argument constructor, the companion factories, or an existing handle. Every instance accessor
 * runs through callWithHandle, which counts in-flight calls so that the native object is freed
 * only once destroy and the last active call have both finished. Arguments are lowered and results
 * lifted through FfiConverter objects, and each native call passes a status out-parameter through
 * uniffiRustCall. When the count reaches zero, cleanable.clean() runs UniffiCleanAction to free
 * the native object.
 */
package org.pelrador

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

// The Changeset class, a wrapper around a handle to a Rust object
open class ChangeSet: Disposable, AutoCloseable, ChangeSetInterface
{

    // Stores the given handle and registers this wrapper with the cleaner so that
    // UniffiCleanAction can later free it; the withHandle argument only selects this overload.
    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     * Wraps an existing handle to a Rust object.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     * Creates an object with no connected Rust object; any call that needs
     * the handle will fail.
     */
    constructor(noHandle: NoHandle) {
        // A handle of 0 marks a wrapper with no native object, and it is already assigned when the
        // next line reads it.
        this.handle = 0
        // Registration still happens, but UniffiCleanAction returns early for handle 0, so
        // cleaning frees nothing.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Gets a fresh handle from the native constructor and hands it to the handle-taking
    // constructor.
    constructor() :
        this(
        UniffiWithHandle,
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_bdkffi_fn_constructor_changeset_new(_status)
        }
    )

    // Zero means no native object; any nonzero value is passed to the native clone, free and
    // method calls.
    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, gains 1 for each call in flight, and reaching 0
    // means the native object has been cleaned.
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If a call is in flight the counter stays above zero. For example, creation gives
                // 1, a running call raises it to 2, destroy drops it to 1, and that call's finally
                // block drops it to 0 and cleans.
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // The wasDestroyed flag in destroy turns repeated close calls into no-ops.
        this.destroy()
    }

    // Keeps the native object alive for the duration of block by holding one count, and rejects
    // calls after destruction.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A zero count means cleaning already happened, so no handle may be used.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses to increment past the maximum instead of wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives the result of uniffiCloneHandle rather than the stored handle. If
            // cloning throws, for example on a NoHandle object, the finally block still undoes the
            // increment.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when destroy ran while this call was active, so the last call out
                // performs the free.
                cleanable.clean()
            }
        }
    }

    // Frees the Rust object; holds only the handle, not the wrapper object.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            // Frees the native object with the captured handle, and the wrapper does not need to
            // be reachable for this.
            uniffiRustCall() { status ->
                UniffiLib.uniffi_bdkffi_fn_free_changeset(handle, status)
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            // Thrown inside callWithHandle's try, so the call counter is restored before the
            // exception propagates.
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_bdkffi_fn_clone_changeset(handle, status)
        }
    }

    // Returns null when the native side reports no change descriptor, via the optional converter.
    override fun `changeDescriptor`(): org.pelrador.Descriptor? {
            return FfiConverterOptionalTypeDescriptor.lift(
            callWithHandle() {
    uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_method_changeset_change_descriptor(
                it, _status
    ) }
}
    )
    }
    
    // Same pattern as changeDescriptor, for the main descriptor.
    override fun `descriptor`(): org.pelrador.Descriptor? {
            return FfiConverterOptionalTypeDescriptor.lift(
            callWithHandle() {
    uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_method_changeset_descriptor(
                it, _status
    ) }
}
    )
    }
    
    // Non-optional result, so the converter always lifts a value.
    override fun `indexerChangeset`(): org.pelrador.IndexerChangeSet {
            return FfiConverterTypeIndexerChangeSet.lift(
            callWithHandle() {
    uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_method_changeset_indexer_changeset(
                it, _status
    ) }
}
    )
    }
    
    override fun `localchainChangeset`(): org.pelrador.LocalChainChangeSet {
            return FfiConverterTypeLocalChainChangeSet.lift(
            callWithHandle() {
    uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_method_changeset_localchain_changeset(
                it, _status
    ) }
}
    )
    }
    
    // The lifted map allows null keys, matching the HashableOutPoint? key type in the converter.
    override fun `lockedOutpointsChangeset`(): Map<HashableOutPoint?, Boolean> {
            return FfiConverterMapTypeHashableOutPointBoolean.lift(
            callWithHandle() {
    uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_method_changeset_locked_outpoints_changeset(
                it, _status
    ) }
}
    )
    }
    
    // Null when the changeset carries no network.
    override fun `network`(): org.pelrador.Network? {
            return FfiConverterOptionalTypeNetwork.lift(
            callWithHandle() {
    uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_method_changeset_network(
                it, _status
    ) }
}
    )
    }
    
    // The transaction-graph part is lifted through its own converter.
    override fun `txGraphChangeset`(): org.pelrador.TxGraphChangeSet {
            return FfiConverterTypeTxGraphChangeSet.lift(
            callWithHandle() {
    uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_method_changeset_tx_graph_changeset(
                it, _status
    ) }
}
    )
    }

    // Factories skip callWithHandle. Each lowers its arguments, calls a native constructor and
    // lifts the returned handle into a new ChangeSet.
    companion object {
        
    /**
     * Builds a changeset from all parts except locked outpoints; descriptors and network may be
     * null.
     */
    fun `fromAggregate`(`descriptor`: org.pelrador.Descriptor?, `changeDescriptor`: org.pelrador.Descriptor?, `network`: org.pelrador.Network?, `localChain`: org.pelrador.LocalChainChangeSet, `txGraph`: org.pelrador.TxGraphChangeSet, `indexer`: org.pelrador.IndexerChangeSet) : ChangeSet {
            return FfiConverterTypeChangeSet.lift(
                uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_constructor_changeset_from_aggregate(FfiConverterOptionalTypeDescriptor.lower(descriptor),FfiConverterOptionalTypeDescriptor.lower(changeDescriptor),FfiConverterOptionalTypeNetwork.lower(network),FfiConverterTypeLocalChainChangeSet.lower(localChain),FfiConverterTypeTxGraphChangeSet.lower(txGraph),FfiConverterTypeIndexerChangeSet.lower(indexer),_status)}
    )
    }

    /**
     * Same as fromAggregate, with the locked-outpoints map lowered as the last argument.
     */
    fun `fromAggregateWithLockedOutpoints`(`descriptor`: org.pelrador.Descriptor?, `changeDescriptor`: org.pelrador.Descriptor?, `network`: org.pelrador.Network?, `localChain`: org.pelrador.LocalChainChangeSet, `txGraph`: org.pelrador.TxGraphChangeSet, `indexer`: org.pelrador.IndexerChangeSet, `lockedOutpoints`: Map<HashableOutPoint?, Boolean>) : ChangeSet {
            return FfiConverterTypeChangeSet.lift(
                uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_constructor_changeset_from_aggregate_with_locked_outpoints(FfiConverterOptionalTypeDescriptor.lower(descriptor),FfiConverterOptionalTypeDescriptor.lower(changeDescriptor),FfiConverterOptionalTypeNetwork.lower(network),FfiConverterTypeLocalChainChangeSet.lower(localChain),FfiConverterTypeTxGraphChangeSet.lower(txGraph),FfiConverterTypeIndexerChangeSet.lower(indexer),FfiConverterMapTypeHashableOutPointBoolean.lower(lockedOutpoints),_status)}
    )
    }

    /**
     * Fills only the descriptor and network fields; all three may be null.
     */
    fun `fromDescriptorAndNetwork`(`descriptor`: org.pelrador.Descriptor?, `changeDescriptor`: org.pelrador.Descriptor?, `network`: org.pelrador.Network?) : ChangeSet {
            return FfiConverterTypeChangeSet.lift(
                uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_constructor_changeset_from_descriptor_and_network(FfiConverterOptionalTypeDescriptor.lower(descriptor),FfiConverterOptionalTypeDescriptor.lower(changeDescriptor),FfiConverterOptionalTypeNetwork.lower(network),_status)}
    )
    }

    /**
     * Builds a changeset whose only supplied part is the indexer changes.
     */
    fun `fromIndexerChangeset`(`indexerChanges`: org.pelrador.IndexerChangeSet) : ChangeSet {
            return FfiConverterTypeChangeSet.lift(
                uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_constructor_changeset_from_indexer_changeset(FfiConverterTypeIndexerChangeSet.lower(indexerChanges),_status)}
    )
    }

    /**
     * Builds a changeset whose only supplied part is the local-chain changes.
     */
    fun `fromLocalChainChanges`(`localChainChanges`: org.pelrador.LocalChainChangeSet) : ChangeSet {
            return FfiConverterTypeChangeSet.lift(
                uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_constructor_changeset_from_local_chain_changes(FfiConverterTypeLocalChainChangeSet.lower(localChainChanges),_status)}
    )
    }

    /**
     * Builds a changeset whose only supplied part is the locked-outpoints map.
     */
    fun `fromLockedOutpointsChangeset`(`lockedOutpointsChangeset`: Map<HashableOutPoint?, Boolean>) : ChangeSet {
            return FfiConverterTypeChangeSet.lift(
                uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_constructor_changeset_from_locked_outpoints_changeset(FfiConverterMapTypeHashableOutPointBoolean.lower(lockedOutpointsChangeset),_status)}
    )
    }

    /**
     * Both inputs are lowered through the ChangeSet converter, and the merged result comes back as
     * a separate wrapper.
     */
    fun `fromMerge`(`left`: org.pelrador.ChangeSet, `right`: org.pelrador.ChangeSet) : ChangeSet {
            return FfiConverterTypeChangeSet.lift(
                uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_constructor_changeset_from_merge(FfiConverterTypeChangeSet.lower(left),FfiConverterTypeChangeSet.lower(right),_status)}
    )
    }

    /**
     * Builds a changeset whose only supplied part is the transaction-graph changes.
     */
    fun `fromTxGraphChangeset`(`txGraphChangeset`: org.pelrador.TxGraphChangeSet) : ChangeSet {
            return FfiConverterTypeChangeSet.lift(
                uniffiRustCall() { _status -> UniffiLib.uniffi_bdkffi_fn_constructor_changeset_from_tx_graph_changeset(FfiConverterTypeTxGraphChangeSet.lower(txGraphChangeset),_status)}
    )
    }

    }

}
