/*
 * Holds the settings the wallet uses when signing and moves them through a buffer as seven fields
 * in declaration order. There are five Booleans, with an optional height in second place and an
 * optional tap leaves setting last. Read, allocationSize and write must follow that order exactly,
 * because most neighbouring fields share the Boolean converter and only position separates them.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * How the wallet signs a PSBT.
 */
data class SignOptions (
    var `trustWitnessUtxo`: Boolean,
    var `assumeHeight`: UInt?,
    var `allowAllSighashes`: Boolean,
    var `tryFinalize`: Boolean,
    var `signWithTapInternalKey`: Boolean,
    var `allowGrinding`: Boolean,
    var `tapLeavesOptions`: TapLeavesOptions?
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`trustWitnessUtxo`,
            this.`assumeHeight`,
            this.`allowAllSighashes`,
            this.`tryFinalize`,
            this.`signWithTapInternalKey`,
            this.`allowGrinding`,
            this.`tapLeavesOptions`,
        )
    }

    companion object
}

public object FfiConverterTypeSignOptions: FfiConverterRustBuffer<SignOptions> {
    override fun read(buf: ByteBuffer): SignOptions {
        // The four Booleans after assumeHeight are allowAllSighashes, tryFinalize,
        // signWithTapInternalKey and allowGrinding, in that order. The converter cannot catch a
        // swap among them.
        return SignOptions(
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeTapLeavesOptions.read(buf),
        )
    }

    /**
     * The size is the sum of the seven field sizes. A null assumeHeight or tapLeavesOptions adds
     * whatever its optional converter reports for an absent value.
     */
    override fun allocationSize(value: SignOptions) = (
            FfiConverterBoolean.allocationSize(value.`trustWitnessUtxo`) +
            FfiConverterOptionalUInt.allocationSize(value.`assumeHeight`) +
            FfiConverterBoolean.allocationSize(value.`allowAllSighashes`) +
            FfiConverterBoolean.allocationSize(value.`tryFinalize`) +
            FfiConverterBoolean.allocationSize(value.`signWithTapInternalKey`) +
            FfiConverterBoolean.allocationSize(value.`allowGrinding`) +
            FfiConverterOptionalTypeTapLeavesOptions.allocationSize(value.`tapLeavesOptions`)
    )

    override fun write(value: SignOptions, buf: ByteBuffer) {
            FfiConverterBoolean.write(value.`trustWitnessUtxo`, buf)
            FfiConverterOptionalUInt.write(value.`assumeHeight`, buf)
            FfiConverterBoolean.write(value.`allowAllSighashes`, buf)
            FfiConverterBoolean.write(value.`tryFinalize`, buf)
            FfiConverterBoolean.write(value.`signWithTapInternalKey`, buf)
            FfiConverterBoolean.write(value.`allowGrinding`, buf)
            FfiConverterOptionalTypeTapLeavesOptions.write(value.`tapLeavesOptions`, buf)
    }
}
