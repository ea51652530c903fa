/*
 * Pairs the block a transaction confirmed in with that block's time. The pair is serialized as the
 * block id followed by the time as an unsigned 64-bit value.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * The block a transaction confirmed in and that block's time.
 */
data class ConfirmationBlockTime (
    var `blockId`: BlockId,
    var `confirmationTime`: ULong
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`blockId`,
            this.`confirmationTime`,
        )
    }

    companion object
}

public object FfiConverterTypeConfirmationBlockTime: FfiConverterRustBuffer<ConfirmationBlockTime> {
    override fun read(buf: ByteBuffer): ConfirmationBlockTime {
        return ConfirmationBlockTime(
            FfiConverterTypeBlockId.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    /**
     * The size is the block id's reported size plus the ULong converter's size. Write must emit
     * exactly this many bytes.
     */
    override fun allocationSize(value: ConfirmationBlockTime) = (
            FfiConverterTypeBlockId.allocationSize(value.`blockId`) +
            FfiConverterULong.allocationSize(value.`confirmationTime`)
    )

    override fun write(value: ConfirmationBlockTime, buf: ByteBuffer) {
            FfiConverterTypeBlockId.write(value.`blockId`, buf)
            FfiConverterULong.write(value.`confirmationTime`, buf)
    }
}
