/*
 * Holds the optional csv value and the optional lock time of a policy condition. Either may be
 * null. They are serialized back to back, csv first.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A timelock condition of a policy.
 */
data class Condition (
    var `csv`: UInt?,
    var `timelock`: LockTime?
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`csv`,
            this.`timelock`,
        )
    }

    companion object
}

public object FfiConverterTypeCondition: FfiConverterRustBuffer<Condition> {
    override fun read(buf: ByteBuffer): Condition {
        return Condition(
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalTypeLockTime.read(buf),
        )
    }

    override fun allocationSize(value: Condition) = (
            FfiConverterOptionalUInt.allocationSize(value.`csv`) +
            FfiConverterOptionalTypeLockTime.allocationSize(value.`timelock`)
    )

    /**
     * This order must match read, since the buffer carries no field names.
     */
    override fun write(value: Condition, buf: ByteBuffer) {
            FfiConverterOptionalUInt.write(value.`csv`, buf)
            FfiConverterOptionalTypeLockTime.write(value.`timelock`, buf)
    }
}
