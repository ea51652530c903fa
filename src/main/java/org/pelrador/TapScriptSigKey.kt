/*
 * Holds an x-only public key and a leaf hash as two strings and encodes them one after the other.
 * Unlike its neighbours, it does not implement Disposable.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * The key of a taproot script signature.
 */
data class TapScriptSigKey (
    var `xonlyPubkey`: String,
    var `tapLeafHash`: String
) {
    companion object
}

public object FfiConverterTypeTapScriptSigKey: FfiConverterRustBuffer<TapScriptSigKey> {
    /**
     * Both fields use FfiConverterString, so only their order tells them apart. xonlyPubkey is
     * read first because write puts it first.
     */
    override fun read(buf: ByteBuffer): TapScriptSigKey {
        return TapScriptSigKey(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: TapScriptSigKey) = (
            FfiConverterString.allocationSize(value.`xonlyPubkey`) +
            FfiConverterString.allocationSize(value.`tapLeafHash`)
    )

    override fun write(value: TapScriptSigKey, buf: ByteBuffer) {
            FfiConverterString.write(value.`xonlyPubkey`, buf)
            FfiConverterString.write(value.`tapLeafHash`, buf)
    }
}
