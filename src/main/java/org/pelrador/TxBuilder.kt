/*
 * Wraps a native transaction-builder object that lives behind an opaque Long handle, exposing a
 * fluent Kotlin API over it. Each builder method routes through callWithHandle, which raises a
 * shared call counter so the native object cannot be freed mid-call, clones the handle and passes
 * it with the lowered arguments to a native function, then lifts the returned handle into a fresh
 * TxBuilder, or into a Psbt for finish. Releasing the native object is driven by that same
 * counter: destroy, close or a finished call that drops it to zero runs the cleaner action
 * registered in the constructor, which frees the handle.
 */
package org.pelrador

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds one native handle plus the lifetime state that decides when it is freed; subclasses see
 * the handle and cleanable but not the counter or destroy flag.
 */
public open class TxBuilder : Disposable, AutoCloseable, TxBuilderInterface
{
    // Takes a handle already produced by native code and registers a clean action that captures
    // only the handle value, so the cleaner can free it even if destroy is never called.
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Builds a placeholder with handle 0; its clean action returns immediately, and any builder
    // method fails because uniffiCloneHandle throws InternalException for a zero handle.
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(0))
    }

    // Asks the native side for a new builder and hands the resulting handle to the primary
    // constructor; a native error surfaces from uniffiRustCall before any Kotlin object is
    // registered.
    constructor() :
        this(UniffiWithHandle, 
    uniffiRustCall() { _status ->
        UniffiLib.uniffi_bdkffi_fn_constructor_txbuilder_new(_status)
}
    )

    // Makes destroy one-shot, so repeated destroy or close calls cannot decrement the counter
    // below what in-flight calls still hold.
    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the owner's reference; each in-flight call adds one and whoever brings it to
    // zero frees the object. Example: idle count 1, a call starts giving 2, destroy runs meanwhile
    // giving 1, the call finishes giving 0 and the free happens in callWithHandle's finally block.
    private val callCounter = AtomicLong(1)

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when no call is in progress; otherwise the last finishing call
                // performs the free instead.
                cleanable.clean()
            }
        }
    }

    // Lets the builder be used with try-with-resources or Kotlin's use, both of which end up in
    // destroy.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Every native method call goes through here so that destroy can run concurrently without
    // freeing the handle under a running call.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means the owner reference is gone and the native object has been or is being
            // freed, so the call is refused instead of using a dead handle.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses the call rather than letting c + 1 wrap to a negative count that would break
            // the zero test.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a handle from the native clone call rather than the stored one,
            // leaving the stored handle for UniffiCleanAction to free.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This branch fires only when destroy ran during this call, making the call that
                // finishes last responsible for releasing the object.
                cleanable.clean()
            }
        }
    }

    // A nested class rather than a closure, so the clean action holds no
    // reference to `this`.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs at most through the cleanable, either explicitly from destroy or callWithHandle, or
         * from the cleaner once the TxBuilder becomes unreachable.
         */
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, there's nothing to do.
                return
            }
            // Frees the native object using the handle captured at construction; status errors are
            // handled by uniffiRustCall.
            uniffiRustCall { status ->
                UniffiLib.uniffi_bdkffi_fn_free_txbuilder(handle, status)
            }
        }
    }


    // Throws for the NoHandle placeholder so a zero handle never reaches native code; otherwise
    // returns a new handle from the native clone function for one call to consume.
    public fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_bdkffi_fn_clone_txbuilder(handle, status)
        }
    }

    // Typical builder method: the argument is lowered to its FFI form, the native call returns a
    // handle, and lift wraps it in a new TxBuilder, so callers must use the returned object for
    // chaining; the receiver stays open and still needs its own close.
    override fun `addData`(`data`: kotlin.ByteArray): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_add_data(
        it,
        FfiConverterByteArray.lower(`data`),
        _status
)
}
})
    }
    

    // Passing AddForeignUtxoException.ErrorHandler makes native failures surface as that exception
    // instead of a generic error; satisfactionWeight is an unsigned 64-bit value lowered through
    // FfiConverterULong.
    @Throws(AddForeignUtxoException::class)override fun `addForeignUtxo`(`outpoint`: OutPoint, `psbtInput`: Input, `satisfactionWeight`: kotlin.ULong): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall(AddForeignUtxoException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_add_foreign_utxo(
        it,
        FfiConverterTypeOutPoint.lower(`outpoint`),FfiConverterTypeInput.lower(`psbtInput`),FfiConverterULong.lower(`satisfactionWeight`),
        _status
)
}
})
    }
    

    // Same as addForeignUtxo with an extra unsigned 32-bit sequence argument, sharing the same
    // error type.
    @Throws(AddForeignUtxoException::class)override fun `addForeignUtxoWithSequence`(`outpoint`: OutPoint, `psbtInput`: Input, `satisfactionWeight`: kotlin.ULong, `sequence`: kotlin.UInt): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall(AddForeignUtxoException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_add_foreign_utxo_with_sequence(
        it,
        FfiConverterTypeOutPoint.lower(`outpoint`),FfiConverterTypeInput.lower(`psbtInput`),FfiConverterULong.lower(`satisfactionWeight`),FfiConverterUInt.lower(`sequence`),
        _status
)
}
})
    }
    

    // Takes no arguments, so only the cloned handle and the status slot are passed to the native
    // function.
    override fun `addGlobalXpubs`(): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_add_global_xpubs(
        it,
        
        _status
)
}
})
    }
    

    override fun `addRecipient`(`script`: Script, `amount`: Amount): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_add_recipient(
        it,
        FfiConverterTypeScript.lower(`script`),FfiConverterTypeAmount.lower(`amount`),
        _status
)
}
})
    }
    

    override fun `addUnspendable`(`unspendable`: OutPoint): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_add_unspendable(
        it,
        FfiConverterTypeOutPoint.lower(`unspendable`),
        _status
)
}
})
    }
    

    override fun `addUtxo`(`outpoint`: OutPoint): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_add_utxo(
        it,
        FfiConverterTypeOutPoint.lower(`outpoint`),
        _status
)
}
})
    }
    

    // The whole list is lowered in one sequence conversion, so an empty list is still a single
    // native call.
    override fun `addUtxos`(`outpoints`: List<OutPoint>): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_add_utxos(
        it,
        FfiConverterSequenceTypeOutPoint.lower(`outpoints`),
        _status
)
}
})
    }
    

    override fun `allowDust`(`allowDust`: kotlin.Boolean): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_allow_dust(
        it,
        FfiConverterBoolean.lower(`allowDust`),
        _status
)
}
})
    }
    

    override fun `changePolicy`(`changePolicy`: ChangeSpendPolicy): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_change_policy(
        it,
        FfiConverterTypeChangeSpendPolicy.lower(`changePolicy`),
        _status
)
}
})
    }
    

    override fun `currentHeight`(`height`: kotlin.UInt): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_current_height(
        it,
        FfiConverterUInt.lower(`height`),
        _status
)
}
})
    }
    

    override fun `doNotSpendChange`(): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_do_not_spend_change(
        it,
        
        _status
)
}
})
    }
    

    override fun `drainTo`(`script`: Script): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_drain_to(
        it,
        FfiConverterTypeScript.lower(`script`),
        _status
)
}
})
    }
    

    override fun `drainWallet`(): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_drain_wallet(
        it,
        
        _status
)
}
})
    }
    

    override fun `excludeBelowConfirmations`(`minConfirms`: kotlin.UInt): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_exclude_below_confirmations(
        it,
        FfiConverterUInt.lower(`minConfirms`),
        _status
)
}
})
    }
    

    override fun `excludeUnconfirmed`(): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_exclude_unconfirmed(
        it,
        
        _status
)
}
})
    }
    

    override fun `feeAbsolute`(`feeAmount`: Amount): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_fee_absolute(
        it,
        FfiConverterTypeAmount.lower(`feeAmount`),
        _status
)
}
})
    }
    

    override fun `feeRate`(`feeRate`: FeeRate): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_fee_rate(
        it,
        FfiConverterTypeFeeRate.lower(`feeRate`),
        _status
)
}
})
    }
    

    // The only method here that lifts a Psbt instead of a TxBuilder; the wallet is lowered and
    // passed along, and native failures become CreateTxException through its error handler.
    @Throws(CreateTxException::class)override fun `finish`(`wallet`: Wallet): Psbt {
            return FfiConverterTypePsbt.lift(callWithHandle {
    uniffiRustCall(CreateTxException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_finish(
        it,
        FfiConverterTypeWallet.lower(`wallet`),
        _status
)
}
})
    }
    

    override fun `manuallySelectedOnly`(): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_manually_selected_only(
        it,
        
        _status
)
}
})
    }
    

    override fun `nlocktime`(`locktime`: LockTime): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_nlocktime(
        it,
        FfiConverterTypeLockTime.lower(`locktime`),
        _status
)
}
})
    }
    

    override fun `onlySpendChange`(): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_only_spend_change(
        it,
        
        _status
)
}
})
    }
    

    override fun `onlyWitnessUtxo`(): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_only_witness_utxo(
        it,
        
        _status
)
}
})
    }
    

    override fun `ordering`(`ordering`: TxOrdering): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_ordering(
        it,
        FfiConverterTypeTxOrdering.lower(`ordering`),
        _status
)
}
})
    }
    

    // The map of strings to lists of unsigned 64-bit values is lowered as one nested structure
    // together with the keychain kind, in a single native call.
    override fun `policyPath`(`policyPath`: Map<String, List<kotlin.ULong>>, `keychain`: KeychainKind): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_policy_path(
        it,
        FfiConverterMapStringSequenceULong.lower(`policyPath`),FfiConverterTypeKeychainKind.lower(`keychain`),
        _status
)
}
})
    }
    

    override fun `setExactSequence`(`nsequence`: kotlin.UInt): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_set_exact_sequence(
        it,
        FfiConverterUInt.lower(`nsequence`),
        _status
)
}
})
    }
    

    // Takes the full recipient list as ScriptAmount values in one call, unlike addRecipient, which
    // passes one script and amount.
    override fun `setRecipients`(`recipients`: List<ScriptAmount>): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_set_recipients(
        it,
        FfiConverterSequenceTypeScriptAmount.lower(`recipients`),
        _status
)
}
})
    }
    

    // The sighash text is passed as a string and interpreted on the native side; text it rejects
    // comes back as SighashParseException.
    @Throws(SighashParseException::class)override fun `sighash`(`sighash`: kotlin.String): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall(SighashParseException.ErrorHandler) { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_sighash(
        it,
        FfiConverterString.lower(`sighash`),
        _status
)
}
})
    }
    

    override fun `unspendable`(`unspendable`: List<OutPoint>): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_unspendable(
        it,
        FfiConverterSequenceTypeOutPoint.lower(`unspendable`),
        _status
)
}
})
    }
    

    // Version is a signed Kotlin Int lowered via FfiConverterInt, unlike the unsigned height and
    // sequence parameters elsewhere.
    override fun `version`(`version`: kotlin.Int): TxBuilder {
            return FfiConverterTypeTxBuilder.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_bdkffi_fn_method_txbuilder_version(
        it,
        FfiConverterInt.lower(`version`),
        _status
)
}
})
    }
    

    
    // Declared with no members of its own, giving extension functions a TxBuilder.Companion to
    // attach to.
    public companion object
    



}
