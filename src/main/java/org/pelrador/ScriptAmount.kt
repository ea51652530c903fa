/*
 * Pairs a script with an amount and moves the pair through a buffer as the script's encoding
 * followed by the amount's, with no tag.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A script and the amount paid to it.
 */
data class ScriptAmount (
    var `script`: Script,
    var `amount`: Amount
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`script`,
            this.`amount`,
        )
    }

    companion object
}

public object FfiConverterTypeScriptAmount: FfiConverterRustBuffer<ScriptAmount> {
    override fun read(buf: ByteBuffer): ScriptAmount {
        return ScriptAmount(
            FfiConverterTypeScript.read(buf),
            FfiConverterTypeAmount.read(buf),
        )
    }

    /**
     * The size is the sum of the two field converters' sizes. Read, write and this size must all
     * list script before amount.
     */
    override fun allocationSize(value: ScriptAmount) = (
            FfiConverterTypeScript.allocationSize(value.`script`) +
            FfiConverterTypeAmount.allocationSize(value.`amount`)
    )

    override fun write(value: ScriptAmount, buf: ByteBuffer) {
            FfiConverterTypeScript.write(value.`script`, buf)
            FfiConverterTypeAmount.write(value.`amount`, buf)
    }
}
