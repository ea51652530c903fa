/*
 * Represents a lock time as either a block height or a consensus time, and encodes it as a 4-byte
 * tag followed by one UInt. Tag 1 is Blocks and tag 2 is Seconds; read, write and allocationSize
 * share this mapping.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A lock time: a block height or a time.
 */
sealed class LockTime {
    data class Blocks(
        val `height`: UInt
    ) : LockTime()
    data class Seconds(
        val `consensusTime`: UInt
    ) : LockTime()

    companion object
}

public object FfiConverterTypeLockTime : FfiConverterRustBuffer<LockTime>{
    override fun read(buf: ByteBuffer): LockTime {
        // A tag other than 1 or 2 means the buffer does not match this layout, and reading throws.
        return when(buf.getInt()) {
            1 -> LockTime.Blocks(
                FfiConverterUInt.read(buf),
                )
            2 -> LockTime.Seconds(
                FfiConverterUInt.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Both variants need 4 bytes for the tag plus the size of their UInt. For example,
     * Blocks(height) takes 4 plus the UInt's encoded size.
     */
    override fun allocationSize(value: LockTime): ULong {
        return when(value) {
            is LockTime.Blocks -> (
                4UL
                + FfiConverterUInt.allocationSize(value.`height`)
            )
            is LockTime.Seconds -> (
                4UL
                + FfiConverterUInt.allocationSize(value.`consensusTime`)
            )
        }
    }

    /**
     * The tags written here must match the ones that read expects.
     */
    override fun write(value: LockTime, buf: ByteBuffer) {
        when(value) {
            is LockTime.Blocks -> {
                buf.putInt(1)
                FfiConverterUInt.write(value.`height`, buf)
                Unit
            }
            is LockTime.Seconds -> {
                buf.putInt(2)
                FfiConverterUInt.write(value.`consensusTime`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
