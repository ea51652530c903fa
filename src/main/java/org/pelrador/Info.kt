/*
 * Defines four node progress messages and converts them to and from a byte buffer. Each message is
 * written as a 4-byte tag from 1 to 4. ConnectionsMet and SuccessfulHandshake are singletons with
 * no payload. Progress carries a UInt height and a Float percentage, and BlockReceived carries a
 * string. read, allocationSize and write must agree on the tags.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Progress messages of the compact block filter node.
 */
sealed class Info {
    object ConnectionsMet : Info()
    object SuccessfulHandshake : Info()
    data class Progress(
        val `chainHeight`: UInt,
        val `filtersDownloadedPercent`: Float
    ) : Info()
    data class BlockReceived(
        val `v1`: String
    ) : Info()

    companion object
}

public object FfiConverterTypeInfo : FfiConverterRustBuffer<Info>{
    override fun read(buf: ByteBuffer): Info {
        // Any tag outside 1..4 throws a RuntimeException.
        return when(buf.getInt()) {
            // The payloadless variants return the same singleton object every time, so read
            // creates nothing for them.
            1 -> Info.ConnectionsMet
            2 -> Info.SuccessfulHandshake
            3 -> Info.Progress(
                FfiConverterUInt.read(buf),
                FfiConverterFloat.read(buf),
                )
            4 -> Info.BlockReceived(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * The payloadless variants take just the 4 tag bytes. Progress takes 4 for the tag, 4 for the
     * UInt, plus FfiConverterFloat's size. BlockReceived takes 4 plus the size of its string.
     */
    override fun allocationSize(value: Info): ULong {
        return when(value) {
            is Info.ConnectionsMet -> (
                4UL
            )
            is Info.SuccessfulHandshake -> (
                4UL
            )
            is Info.Progress -> (
                4UL
                + FfiConverterUInt.allocationSize(value.`chainHeight`)
                + FfiConverterFloat.allocationSize(value.`filtersDownloadedPercent`)
            )
            is Info.BlockReceived -> (
                4UL
                + FfiConverterString.allocationSize(value.`v1`)
            )
        }
    }

    override fun write(value: Info, buf: ByteBuffer) {
        when(value) {
            is Info.ConnectionsMet -> {
                buf.putInt(1)
                Unit
            }
            is Info.SuccessfulHandshake -> {
                buf.putInt(2)
                Unit
            }
            is Info.Progress -> {
                // The height goes before the percentage because read takes them in that order.
                buf.putInt(3)
                FfiConverterUInt.write(value.`chainHeight`, buf)
                FfiConverterFloat.write(value.`filtersDownloadedPercent`, buf)
                Unit
            }
            is Info.BlockReceived -> {
                buf.putInt(4)
                FfiConverterString.write(value.`v1`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
