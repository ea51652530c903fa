/*
 * Holds the outcome of finalizing a PSBT and converts it to and from a byte buffer. The outcome is
 * the psbt, whether it could be finalized, and an optional list of finalize errors. destroy hands
 * all three fields to Disposable.destroy. The converter reads and writes them in declaration
 * order: psbt, then the flag, then the errors.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * The outcome of finalizing a PSBT.
 */
data class FinalizedPsbtResult (
    var `psbt`: Psbt,
    var `couldFinalize`: Boolean,
    var `errors`: List<PsbtFinalizeException>?
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`psbt`,
            this.`couldFinalize`,
            this.`errors`,
        )
    }

    companion object
}

public object FfiConverterTypeFinalizedPsbtResult: FfiConverterRustBuffer<FinalizedPsbtResult> {
    override fun read(buf: ByteBuffer): FinalizedPsbtResult {
        return FinalizedPsbtResult(
            FfiConverterTypePsbt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalSequenceTypePsbtFinalizeError.read(buf),
        )
    }

    /**
     * The size is the sum of the three field sizes, which matches exactly what write emits.
     */
    override fun allocationSize(value: FinalizedPsbtResult) = (
            FfiConverterTypePsbt.allocationSize(value.`psbt`) +
            FfiConverterBoolean.allocationSize(value.`couldFinalize`) +
            FfiConverterOptionalSequenceTypePsbtFinalizeError.allocationSize(value.`errors`)
    )

    override fun write(value: FinalizedPsbtResult, buf: ByteBuffer) {
            FfiConverterTypePsbt.write(value.`psbt`, buf)
            FfiConverterBoolean.write(value.`couldFinalize`, buf)
            FfiConverterOptionalSequenceTypePsbtFinalizeError.write(value.`errors`, buf)
    }
}
