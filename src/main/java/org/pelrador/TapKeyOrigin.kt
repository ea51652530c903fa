/*
 * Holds a taproot key's leaf hashes and key source and converts the pair to and from a byte
 * buffer. read, write and allocationSize all handle tapLeafHashes first and keySource second, so
 * bytes that write produces read back in the same order.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * The origin of a taproot key.
 */
data class TapKeyOrigin (
    var `tapLeafHashes`: List<String>,
    var `keySource`: KeySource
) : Disposable {
    /**
     * Hands both fields to Disposable.destroy in a single call.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`tapLeafHashes`,
            this.`keySource`,
        )
    }

    companion object
}

public object FfiConverterTypeTapKeyOrigin: FfiConverterRustBuffer<TapKeyOrigin> {
    override fun read(buf: ByteBuffer): TapKeyOrigin {
        return TapKeyOrigin(
            FfiConverterSequenceString.read(buf),
            FfiConverterTypeKeySource.read(buf),
        )
    }

    /**
     * The size is the plain sum of the two field sizes, with no tag or length prefix of its own.
     */
    override fun allocationSize(value: TapKeyOrigin) = (
            FfiConverterSequenceString.allocationSize(value.`tapLeafHashes`) +
            FfiConverterTypeKeySource.allocationSize(value.`keySource`)
    )

    override fun write(value: TapKeyOrigin, buf: ByteBuffer) {
            FfiConverterSequenceString.write(value.`tapLeafHashes`, buf)
            FfiConverterTypeKeySource.write(value.`keySource`, buf)
    }
}
