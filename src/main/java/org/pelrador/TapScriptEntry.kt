/*
 * Pairs a taproot leaf script with its version byte and converts the pair to and from a byte
 * buffer, handling script before leafVersion in read, write and allocationSize alike.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A taproot leaf script and its version.
 */
data class TapScriptEntry (
    var `script`: Script,
    var `leafVersion`: UByte
) : Disposable {
    /**
     * Both fields go to Disposable.destroy, including the UByte leafVersion.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`script`,
            this.`leafVersion`,
        )
    }

    companion object
}

public object FfiConverterTypeTapScriptEntry: FfiConverterRustBuffer<TapScriptEntry> {
    /**
     * Order matters: script is read before leafVersion, mirroring write below.
     */
    override fun read(buf: ByteBuffer): TapScriptEntry {
        return TapScriptEntry(
            FfiConverterTypeScript.read(buf),
            FfiConverterUByte.read(buf),
        )
    }

    override fun allocationSize(value: TapScriptEntry) = (
            FfiConverterTypeScript.allocationSize(value.`script`) +
            FfiConverterUByte.allocationSize(value.`leafVersion`)
    )

    override fun write(value: TapScriptEntry, buf: ByteBuffer) {
            FfiConverterTypeScript.write(value.`script`, buf)
            FfiConverterUByte.write(value.`leafVersion`, buf)
    }
}
