/*
 * Describes a wallet-owned output and serializes it field by field for the Rust boundary. The six
 * fields are encoded back to back with no tag or separator, so read, write and allocationSize must
 * list them in the same order as the constructor.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * An output the wallet owns.
 */
data class LocalOutput (
    var `outpoint`: OutPoint,
    var `txout`: TxOut,
    var `keychain`: KeychainKind,
    var `isSpent`: Boolean,
    var `derivationIndex`: UInt,
    var `chainPosition`: ChainPosition
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`outpoint`,
            this.`txout`,
            this.`keychain`,
            this.`isSpent`,
            this.`derivationIndex`,
            this.`chainPosition`,
        )
    }

    companion object
}

public object FfiConverterTypeLocalOutput: FfiConverterRustBuffer<LocalOutput> {
    /**
     * Arguments are read in constructor order: outpoint, txout, keychain, isSpent,
     * derivationIndex, chainPosition; reordering the fields here without changing write would
     * shift every later value.
     */
    override fun read(buf: ByteBuffer): LocalOutput {
        return LocalOutput(
            FfiConverterTypeOutPoint.read(buf),
            FfiConverterTypeTxOut.read(buf),
            FfiConverterTypeKeychainKind.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterTypeChainPosition.read(buf),
        )
    }

    /**
     * The total is the sum of each field's encoded size, so the buffer allocated for write is
     * exactly large enough.
     */
    override fun allocationSize(value: LocalOutput) = (
            FfiConverterTypeOutPoint.allocationSize(value.`outpoint`) +
            FfiConverterTypeTxOut.allocationSize(value.`txout`) +
            FfiConverterTypeKeychainKind.allocationSize(value.`keychain`) +
            FfiConverterBoolean.allocationSize(value.`isSpent`) +
            FfiConverterUInt.allocationSize(value.`derivationIndex`) +
            FfiConverterTypeChainPosition.allocationSize(value.`chainPosition`)
    )

    /**
     * Writes the fields in the same order that read consumes them.
     */
    override fun write(value: LocalOutput, buf: ByteBuffer) {
            FfiConverterTypeOutPoint.write(value.`outpoint`, buf)
            FfiConverterTypeTxOut.write(value.`txout`, buf)
            FfiConverterTypeKeychainKind.write(value.`keychain`, buf)
            FfiConverterBoolean.write(value.`isSpent`, buf)
            FfiConverterUInt.write(value.`derivationIndex`, buf)
            FfiConverterTypeChainPosition.write(value.`chainPosition`, buf)
    }
}
