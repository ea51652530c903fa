/*
 * Wraps a Rust-side wallet, identified by a Long handle, in a Kotlin class. Each method lowers its
 * arguments, calls the matching UniffiLib function with a handle, and lifts the result back into
 * Kotlin types. Lifetime is tracked by callCounter and wasDestroyed. The counter starts at 1 for
 * the object itself, each call through callWithHandle raises it for that call's duration, and
 * destroy drops the initial 1. Whichever decrement reaches zero runs cleanable.clean(), so the
 * Rust object is freed only after destroy and after every in-flight call has returned.
 */
package org.pelrador

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Implements Disposable and AutoCloseable so callers can release the Rust object explicitly with
 * destroy or close. If they never do, the registered cleaner still frees it once this instance
 * becomes unreachable.
 */
open class Wallet : Disposable, AutoCloseable, WalletInterface
{
    // The UniffiWithHandle marker only selects this overload, which wraps an existing Rust handle.
    // The clean action is registered right away, so the handle is freed even if destroy is never
    // called.
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // An object with no Rust counterpart; any call on it fails in `uniffiCloneHandle`.
    constructor(noHandle: NoHandle) {
        // A handle of 0 marks an object with no Rust counterpart. UniffiCleanAction.run and
        // uniffiCloneHandle both test for exactly this value.
        this.handle = 0L
        // The handle must be assigned before this line, because UniffiCleanAction copies its
        // current value at registration time.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Create a new wallet from a descriptor and a change descriptor.
     */
    constructor(
        descriptor: Descriptor,
        changeDescriptor: Descriptor,
        network: Network,
        persister: Persister,
        lookahead: UInt = 25u
    ): this(
        UniffiWithHandle,
        uniffiRustCallWithError(CreateWithPersistException) { _status ->
            UniffiLib.uniffi_bdkffi_fn_constructor_wallet_new(
                FfiConverterTypeDescriptor.lower(descriptor),
                FfiConverterTypeDescriptor.lower(changeDescriptor),
                FfiConverterTypeNetwork.lower(network),
                FfiConverterTypePersister.lower(persister),
                FfiConverterUInt.lower(lookahead),
                _status
            )
        }
    )

    // The Rust object's handle, fixed for the life of this instance. Every method passes a clone
    // of it, obtained through uniffiCloneHandle, rather than this raw value.
    protected val handle: Long
    // The registration returned by the cleaner. Calling clean() runs the UniffiCleanAction built
    // for this handle.
    protected val cleanable: UniffiCleaner.Cleanable

    // Flips from false to true exactly once, so the initial count held by the object is released
    // only once.
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Counts the object's own reference plus one for each call currently inside callWithHandle.
    // For example, the value is 3 while two calls run. If destroy runs, it becomes 2. As those
    // calls return it drops to 1 and then 0, and the call that reaches 0 frees the Rust object.
    private val callCounter: AtomicLong = AtomicLong(1)

    // If calls are in flight when this runs, the counter stays above zero. The free is then
    // performed by the last callWithHandle to finish, not here.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when no call is active at the moment of destroy.
                cleanable.clean()
            }
        }
    }

    // Delegates to destroy, so this object works with Kotlin's use { } block. The lock on the
    // instance serializes concurrent close calls, but destroy is already idempotent through
    // wasDestroyed.
    @Synchronized
    override fun close() {
        // Calling close after destroy, or twice, does nothing more.
        this.destroy()
    }

    // Every Wallet method runs its Rust call inside this function. It pins the object by raising
    // callCounter, passes the block a handle from uniffiCloneHandle, and releases the pin
    // afterwards. Being inline, the block's code is placed at each call site.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // The counter is read fresh on each retry, so a failed compareAndSet sees the latest
            // value written by another thread.
            val c = this.callCounter.get()
            // Zero means destroy has run and no call remains. The Rust object is already freed or
            // being freed, so no new call may start.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Guards c + 1 against wrapping to Long.MIN_VALUE, which would corrupt the count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // If uniffiCloneHandle or the block throws, the finally still runs, so the increment
            // above is always undone.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Runs only when destroy happened while this call was active and this is the last
                // active call.
                cleanable.clean()
            }
        }
    }

    // Frees the Rust object; holds only the handle, not `this`.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs once the cleaner fires, either through cleanable.clean() or when the Wallet becomes
         * unreachable.
         */
        override fun run() {
            // Objects built with NoHandle register this action too, and they hold 0 here.
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            // Asks Rust to free the object behind the handle. uniffiRustCall checks the returned
            // status.
            uniffiRustCall { status ->
                UniffiLib.uniffi_bdkffi_fn_free_wallet(handle, status)
            }
        }
    }

    // Called once per callWithHandle. Each Rust method call therefore receives its own handle
    // obtained from uniffi_bdkffi_fn_clone_wallet, not the stored one.
    fun uniffiCloneHandle(): Long =
        if (handle == 0L)
            // Any Wallet method on a NoHandle object ends here, inside callWithHandle, so the
            // counter increment is still undone.
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        else
            uniffiRustCall() { status ->
                UniffiLib.uniffi_bdkffi_fn_clone_wallet(handle, status)
            }
// Alternative entry points that return a Wallet. Create functions report failure as
// CreateWithPersistException and load functions as LoadWithPersistException. Each takes an
// optional lookahead that defaults to 25, as the public constructor does.
companion object {
    /**
     * Create a wallet from a single descriptor.
     */
    @Throws(CreateWithPersistException::class)
    fun createSingle(descriptor: Descriptor, network: Network, persister: Persister, lookahead: UInt = 25u): Wallet {
            // The Rust constructor returns a handle, which FfiConverterTypeWallet.lift turns into
            // a Wallet. Unlike the public constructor, no change descriptor is passed.
            return FfiConverterTypeWallet.lift(
    uniffiRustCallWithError(CreateWithPersistException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_constructor_wallet_create_single(
        FfiConverterTypeDescriptor.lower(descriptor),
        FfiConverterTypeNetwork.lower(network),
        FfiConverterTypePersister.lower(persister),
        FfiConverterUInt.lower(lookahead),
        _status
    )
    })
    }
    
    /**
     * Create a wallet from a two-path descriptor.
     */
    @Throws(CreateWithPersistException::class)
    fun createFromTwoPathDescriptor(twoPathDescriptor: Descriptor, network: Network, persister: Persister, lookahead: UInt = 25u): Wallet {
            // A single Descriptor argument stands in for both descriptors here. No separate change
            // descriptor is lowered.
            return FfiConverterTypeWallet.lift(
    uniffiRustCallWithError(CreateWithPersistException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_constructor_wallet_create_from_two_path_descriptor(
        FfiConverterTypeDescriptor.lower(twoPathDescriptor),
        FfiConverterTypeNetwork.lower(network),
        FfiConverterTypePersister.lower(persister),
        FfiConverterUInt.lower(lookahead),
        _status
    )
    })
    }
    
    /**
     * Load an existing wallet from a single descriptor.
     */
    @Throws(LoadWithPersistException::class)
    fun loadSingle(descriptor: Descriptor, persister: Persister, lookahead: UInt = 25u): Wallet {
            // Takes no Network, unlike the create functions. Only descriptor, persister and
            // lookahead reach Rust.
            return FfiConverterTypeWallet.lift(
    uniffiRustCallWithError(LoadWithPersistException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_constructor_wallet_load_single(
        FfiConverterTypeDescriptor.lower(descriptor),
        FfiConverterTypePersister.lower(persister),
        FfiConverterUInt.lower(lookahead),
        _status
    )
    })
    }
    
    /**
     * Load an existing wallet from a descriptor and its change descriptor.
     */
    @Throws(LoadWithPersistException::class)
    fun load(descriptor: Descriptor, changeDescriptor: Descriptor, persister: Persister, lookahead: UInt = 25u): Wallet {
            // Like loadSingle but also lowers a change descriptor. Like the other load function,
            // it takes no Network.
            return FfiConverterTypeWallet.lift(
    uniffiRustCallWithError(LoadWithPersistException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_constructor_wallet_load(
        FfiConverterTypeDescriptor.lower(descriptor),
        FfiConverterTypeDescriptor.lower(changeDescriptor),
        FfiConverterTypePersister.lower(persister),
        FfiConverterUInt.lower(lookahead),
        _status
    )
    })
    }

}
    
    
    
    // The expression body returns whatever callWithHandle returns. Here that is the result of a
    // Rust call that is not lifted into any value.
    override fun `applyEvictedTxs`(`evictedTxs`: List<EvictedTx>)  = 
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_apply_evicted_txs(it,
        FfiConverterSequenceTypeEvictedTx.lower(`evictedTxs`),_status)
}
    }
    
    
    // Same Rust input as applyEvictedTxs, but calls the _events variant. The returned sequence is
    // lifted into a List of WalletEvent.
    override fun `applyEvictedTxsEvents`(`evictedTxs`: List<EvictedTx>): List<WalletEvent> {
        return FfiConverterSequenceTypeWalletEvent.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_apply_evicted_txs_events(it,
        FfiConverterSequenceTypeEvictedTx.lower(`evictedTxs`),_status)
}
    })
    }
    
    
    // Returns no lifted value. Use applyUnconfirmedTxsEvents when the resulting events are needed.
    override fun `applyUnconfirmedTxs`(`unconfirmedTxs`: List<UnconfirmedTx>)  = 
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_apply_unconfirmed_txs(it,
        FfiConverterSequenceTypeUnconfirmedTx.lower(`unconfirmedTxs`),_status)
}
    }
    
    
    // Lowers the list with FfiConverterSequenceTypeUnconfirmedTx and lifts the WalletEvent list
    // that Rust returns.
    override fun `applyUnconfirmedTxsEvents`(`unconfirmedTxs`: List<UnconfirmedTx>): List<WalletEvent> {
        return FfiConverterSequenceTypeWalletEvent.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_apply_unconfirmed_txs_events(it,
        FfiConverterSequenceTypeUnconfirmedTx.lower(`unconfirmedTxs`),_status)
}
    })
    }
    
    
    // uniffiRustCallWithError turns an error status from Rust into a CannotConnectException,
    // thrown after callWithHandle has undone its counter increment.
    @Throws(CannotConnectException::class)
    override fun `applyUpdate`(`update`: Update)  = 
        callWithHandle {
    uniffiRustCallWithError(CannotConnectException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_apply_update(it,
        FfiConverterTypeUpdate.lower(`update`),_status)
}
    }
    
    
    // Raises the same exception type as applyUpdate and also returns the events lifted from Rust.
    @Throws(CannotConnectException::class)
    override fun `applyUpdateEvents`(`update`: Update): List<WalletEvent> {
        return FfiConverterSequenceTypeWalletEvent.lift(
    callWithHandle {
    uniffiRustCallWithError(CannotConnectException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_apply_update_events(it,
        FfiConverterTypeUpdate.lower(`update`),_status)
}
    })
    }
    
    
    // Sends only the handle and lifts the Balance that Rust returns.
    override fun `balance`(): Balance {
        return FfiConverterTypeBalance.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_balance(it,
        _status)
}
    })
    }
    
    
    // A Rust failure surfaces as CalculateFeeException. The success value is lifted as an Amount.
    @Throws(CalculateFeeException::class)
    override fun `calculateFee`(`tx`: Transaction): Amount {
        return FfiConverterTypeAmount.lift(
    callWithHandle {
    uniffiRustCallWithError(CalculateFeeException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_calculate_fee(it,
        FfiConverterTypeTransaction.lower(`tx`),_status)
}
    })
    }
    
    
    // Shares the exception type with calculateFee. The result is lifted as a FeeRate.
    @Throws(CalculateFeeException::class)
    override fun `calculateFeeRate`(`tx`: Transaction): FeeRate {
        return FfiConverterTypeFeeRate.lift(
    callWithHandle {
    uniffiRustCallWithError(CalculateFeeException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_calculate_fee_rate(it,
        FfiConverterTypeTransaction.lower(`tx`),_status)
}
    })
    }
    
    
    // The returned sequence is lifted element by element into BlockId values.
    override fun `checkpoints`(): List<BlockId> {
        return FfiConverterSequenceTypeBlockId.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_checkpoints(it,
        _status)
}
    })
    }
    
    
    // The result goes through FfiConverterOptionalUInt, so callers must handle a null index.
    override fun derivationIndex(`keychain`: KeychainKind): UInt? {
        return FfiConverterOptionalUInt.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_derivation_index(it,
        FfiConverterTypeKeychainKind.lower(`keychain`),_status)
}
    })
    }
    
    
    // Lifted through an optional converter, so the result is null when Rust returns no
    // KeychainAndIndex.
    override fun `derivationOfSpk`(`spk`: Script): KeychainAndIndex? {
        return FfiConverterOptionalTypeKeychainAndIndex.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_derivation_of_spk(it,
        FfiConverterTypeScript.lower(`spk`),_status)
}
    })
    }
    
    
    // Lifts a String computed for the chosen keychain.
    override fun `descriptorChecksum`(`keychain`: KeychainKind): String {
        return FfiConverterString.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_descriptor_checksum(it,
        FfiConverterTypeKeychainKind.lower(`keychain`),_status)
}
    })
    }
    
    
    // A null signOptions is allowed. It is lowered through the optional converter and passed to
    // Rust as an absent value.
    @Throws(SignerException::class)
    override fun `finalizePsbt`(`psbt`: Psbt, `signOptions`: SignOptions?): Boolean {
        return FfiConverterBoolean.lift(
    callWithHandle {
    uniffiRustCallWithError(SignerException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_finalize_psbt(it,
        FfiConverterTypePsbt.lower(`psbt`),
        FfiConverterOptionalTypeSignOptions.lower(`signOptions`),_status)
}
    })
    }
    
    
    // Parse errors come back as TxidParseException. Otherwise the result may be null, via the
    // optional CanonicalTx converter.
    @Throws(TxidParseException::class)
    override fun `getTx`(`txid`: Txid): CanonicalTx? {
        return FfiConverterOptionalTypeCanonicalTx.lift(
    callWithHandle {
    uniffiRustCallWithError(TxidParseException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_get_tx(it,
        FfiConverterTypeTxid.lower(`txid`),_status)
}
    })
    }
    
    
    // Returns null when Rust reports no LocalOutput for the outpoint.
    override fun `getUtxo`(`op`: OutPoint): LocalOutput? {
        return FfiConverterOptionalTypeLocalOutput.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_get_utxo(it,
        FfiConverterTypeOutPoint.lower(`op`),_status)
}
    })
    }
    
    
    // Lowers both the outpoint and the TxOut in the order the Rust function expects, with no
    // lifted return value.
    override fun `insertTxout`(`outpoint`: OutPoint, `txout`: TxOut)  = 
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_insert_txout(it,
        FfiConverterTypeOutPoint.lower(`outpoint`),
        FfiConverterTypeTxOut.lower(`txout`),_status)
}
    }
    
    
    // Lifts a Boolean answer computed for the given Script.
    override fun `isMine`(`script`: Script): Boolean {
        return FfiConverterBoolean.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_is_mine(it,
        FfiConverterTypeScript.lower(`script`),_status)
}
    })
    }
    
    
    // Reads lock state only. lockOutpoint and unlockOutpoint change it.
    override fun `isOutpointLocked`(`outpoint`: OutPoint): Boolean {
        return FfiConverterBoolean.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_is_outpoint_locked(it,
        FfiConverterTypeOutPoint.lower(`outpoint`),_status)
}
    })
    }
    
    
    // Lifts a single BlockId, never null, unlike the optional results elsewhere in this class.
    override fun `latestCheckpoint`(): BlockId {
        return FfiConverterTypeBlockId.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_latest_checkpoint(it,
        _status)
}
    })
    }
    
    
    // Lists outpoints from a separate Rust call than listLockedUnspent, though both lift the
    // result into a List of OutPoint.
    override fun `listLockedOutpoints`(): List<OutPoint> {
        return FfiConverterSequenceTypeOutPoint.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_list_locked_outpoints(it,
        _status)
}
    })
    }
    
    
    // Uses the same OutPoint sequence converter as listLockedOutpoints.
    override fun `listLockedUnspent`(): List<OutPoint> {
        return FfiConverterSequenceTypeOutPoint.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_list_locked_unspent(it,
        _status)
}
    })
    }
    
    
    // Both this and listUnspent lift a List of LocalOutput. They differ only in which Rust
    // function they call.
    override fun `listOutput`(): List<LocalOutput> {
        return FfiConverterSequenceTypeLocalOutput.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_list_output(it,
        _status)
}
    })
    }
    
    
    // Lifts LocalOutput values returned by the list_unspent Rust call.
    override fun `listUnspent`(): List<LocalOutput> {
        return FfiConverterSequenceTypeLocalOutput.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_list_unspent(it,
        _status)
}
    })
    }
    
    
    // Lifts a possibly empty list of AddressInfo for one keychain.
    override fun `listUnusedAddresses`(`keychain`: KeychainKind): List<AddressInfo> {
        return FfiConverterSequenceTypeAddressInfo.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_list_unused_addresses(it,
        FfiConverterTypeKeychainKind.lower(`keychain`),_status)
}
    })
    }
    
    
    // Produces no lifted value. The effect can be checked with isOutpointLocked.
    override fun `lockOutpoint`(`outpoint`: OutPoint)  = 
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_lock_outpoint(it,
        FfiConverterTypeOutPoint.lower(`outpoint`),_status)
}
    }
    
    
    // Passes keychain and index to Rust and returns the Boolean that Rust reports.
    override fun `markUsed`(`keychain`: KeychainKind, `index`: UInt): Boolean {
        return FfiConverterBoolean.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_mark_used(it,
        FfiConverterTypeKeychainKind.lower(`keychain`),
        FfiConverterUInt.lower(`index`),_status)
}
    })
    }
    
    
    // Network is a lifted enum-like type, converted back with the same converter used to lower it
    // in the constructor.
    override fun `network`(): Network {
        return FfiConverterTypeNetwork.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_network(it,
        _status)
}
    })
    }
    
    
    // Unlike derivationIndex, this result is a plain UInt and never null.
    override fun `nextDerivationIndex`(`keychain`: KeychainKind): UInt {
        return FfiConverterUInt.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_next_derivation_index(it,
        FfiConverterTypeKeychainKind.lower(`keychain`),_status)
}
    })
    }
    
    
    // Returns one AddressInfo for the keychain, lifted from the Rust result.
    override fun `nextUnusedAddress`(`keychain`: KeychainKind): AddressInfo {
        return FfiConverterTypeAddressInfo.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_next_unused_address(it,
        FfiConverterTypeKeychainKind.lower(`keychain`),_status)
}
    })
    }
    
    
    // Takes an explicit index, unlike nextUnusedAddress and revealNextAddress.
    override fun `peekAddress`(`keychain`: KeychainKind, `index`: UInt): AddressInfo {
        return FfiConverterTypeAddressInfo.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_peek_address(it,
        FfiConverterTypeKeychainKind.lower(`keychain`),
        FfiConverterUInt.lower(`index`),_status)
}
    })
    }
    
    
    // The Persister is passed per call and is independent of the one given at construction.
    // Failures surface as PersistenceException.
    @Throws(PersistenceException::class)
    override fun `persist`(`persister`: Persister): Boolean {
        return FfiConverterBoolean.lift(
    callWithHandle {
    uniffiRustCallWithError(PersistenceException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_persist(it,
        FfiConverterTypePersister.lower(`persister`),_status)
}
    })
    }
    
    
    // Descriptor errors are thrown as DescriptorException. A successful call may still return
    // null.
    @Throws(DescriptorException::class)
    override fun `policies`(`keychain`: KeychainKind): Policy? {
        return FfiConverterOptionalTypePolicy.lift(
    callWithHandle {
    uniffiRustCallWithError(DescriptorException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_policies(it,
        FfiConverterTypeKeychainKind.lower(`keychain`),_status)
}
    })
    }
    
    
    // Returns the descriptor string Rust produces for the given keychain.
    override fun `publicDescriptor`(`keychain`: KeychainKind): String {
        return FfiConverterString.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_public_descriptor(it,
        FfiConverterTypeKeychainKind.lower(`keychain`),_status)
}
    })
    }
    
    
    // Lifts a list of AddressInfo for the given keychain up to the index passed in.
    override fun `revealAddressesTo`(`keychain`: KeychainKind, `index`: UInt): List<AddressInfo> {
        return FfiConverterSequenceTypeAddressInfo.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_reveal_addresses_to(it,
        FfiConverterTypeKeychainKind.lower(`keychain`),
        FfiConverterUInt.lower(`index`),_status)
}
    })
    }
    
    
    // Returns one AddressInfo for the keychain, lifted from the Rust result.
    override fun `revealNextAddress`(`keychain`: KeychainKind): AddressInfo {
        return FfiConverterTypeAddressInfo.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_reveal_next_address(it,
        FfiConverterTypeKeychainKind.lower(`keychain`),_status)
}
    })
    }
    
    
    // Lowers the Transaction and lifts the resulting SentAndReceivedValues.
    override fun `sentAndReceived`(`tx`: Transaction): SentAndReceivedValues {
        return FfiConverterTypeSentAndReceivedValues.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_sent_and_received(it,
        FfiConverterTypeTransaction.lower(`tx`),_status)
}
    })
    }
    
    
    // Takes the same arguments and exception type as finalizePsbt but calls the Rust sign
    // function.
    @Throws(SignerException::class)
    override fun `sign`(`psbt`: Psbt, `signOptions`: SignOptions?): Boolean {
        return FfiConverterBoolean.lift(
    callWithHandle {
    uniffiRustCallWithError(SignerException) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_sign(it,
        FfiConverterTypePsbt.lower(`psbt`),
        FfiConverterOptionalTypeSignOptions.lower(`signOptions`),_status)
}
    })
    }
    
    
    // Both this and takeStaged lift an optional ChangeSet. Which Rust function is called is the
    // only difference visible here.
    override fun `staged`(): ChangeSet? {
        return FfiConverterOptionalTypeChangeSet.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_staged(it,
        _status)
}
    })
    }
    
    
    // Lifts a FullScanRequestBuilder, a separate Kotlin object backed by its own Rust handle.
    override fun `startFullScan`(): FullScanRequestBuilder {
        return FfiConverterTypeFullScanRequestBuilder.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_start_full_scan(it,
        _status)
}
    })
    }
    
    
    // The ULong startTime is lowered with FfiConverterULong and passed to the _at Rust variant.
    override fun `startFullScanAt`(`startTime`: ULong): FullScanRequestBuilder {
        return FfiConverterTypeFullScanRequestBuilder.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_start_full_scan_at(it,
        FfiConverterULong.lower(`startTime`),_status)
}
    })
    }
    
    
    // Returns a SyncRequestBuilder lifted from Rust, not a sync result.
    override fun `startSyncWithRevealedSpks`(): SyncRequestBuilder {
        return FfiConverterTypeSyncRequestBuilder.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_start_sync_with_revealed_spks(it,
        _status)
}
    })
    }
    
    
    // Same as startSyncWithRevealedSpks, plus a ULong startTime lowered for the _at variant.
    override fun `startSyncWithRevealedSpksAt`(`startTime`: ULong): SyncRequestBuilder {
        return FfiConverterTypeSyncRequestBuilder.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_start_sync_with_revealed_spks_at(it,
        FfiConverterULong.lower(`startTime`),_status)
}
    })
    }
    
    
    // Returns null when Rust reports no ChangeSet.
    override fun `takeStaged`(): ChangeSet? {
        return FfiConverterOptionalTypeChangeSet.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_take_staged(it,
        _status)
}
    })
    }
    
    
    // Lifts every returned CanonicalTx into a List.
    override fun `transactions`(): List<CanonicalTx> {
        return FfiConverterSequenceTypeCanonicalTx.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_transactions(it,
        _status)
}
    })
    }
    
    
    // Returns null when Rust has no TxDetails for the given Txid.
    override fun `txDetails`(`txid`: Txid): TxDetails? {
        return FfiConverterOptionalTypeTxDetails.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_tx_details(it,
        FfiConverterTypeTxid.lower(`txid`),_status)
}
    })
    }
    
    
    // The counterpart of lockOutpoint, with no lifted return value.
    override fun `unlockOutpoint`(`outpoint`: OutPoint)  = 
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_unlock_outpoint(it,
        FfiConverterTypeOutPoint.lower(`outpoint`),_status)
}
    }
    
    
    // Mirrors markUsed, taking the same keychain and index and returning the Boolean that Rust
    // reports.
    override fun `unmarkUsed`(`keychain`: KeychainKind, `index`: UInt): Boolean {
        return FfiConverterBoolean.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_wallet_unmark_used(it,
        FfiConverterTypeKeychainKind.lower(`keychain`),
        FfiConverterUInt.lower(`index`),_status)
}
    })
    }
    



}
