/*
 * Encodes each Warning as an Int tag from 1 to 10, with a payload only on TransactionRejected (a
 * string and an optional string) and on UnexpectedSyncError (a string). read maps the tag back to
 * its variant, write emits the tag and then the payload, and allocationSize reports the bytes
 * write will use, so tag numbers and field order must agree across all three methods.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeWarning : FfiConverterRustBuffer<Warning>{
    override fun read(buf: ByteBuffer): Warning {
        // The tag is consumed first, and unit variants need nothing more; any other number, such
        // as 11, throws RuntimeException.
        return when(buf.getInt()) {
            1 -> Warning.NeedConnections
            2 -> Warning.PeerTimedOut
            3 -> Warning.CouldNotConnect
            4 -> Warning.NoCompactFilters
            5 -> Warning.PotentialStaleTip
            6 -> Warning.UnsolicitedMessage
            // wtxid is read before reason, the same order write uses for tag 7.
            7 -> Warning.TransactionRejected(
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            8 -> Warning.EvaluatingFork
            9 -> Warning.UnexpectedSyncError(
                FfiConverterString.read(buf),
                )
            10 -> Warning.RequestFailed
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Unit variants take 4 bytes, exactly the Int tag; the two payload variants add their strings'
     * sizes to that 4.
     */
    override fun allocationSize(value: Warning): ULong {
        return when(value) {
            is Warning.NeedConnections -> {
                4UL
            }
            is Warning.PeerTimedOut -> {
                4UL
            }
            is Warning.CouldNotConnect -> {
                4UL
            }
            is Warning.NoCompactFilters -> {
                4UL
            }
            is Warning.PotentialStaleTip -> {
                4UL
            }
            is Warning.UnsolicitedMessage -> {
                4UL
            }
            is Warning.TransactionRejected -> {
                (
                    Int.SIZE_BYTES.toULong()
                    + FfiConverterString.allocationSize(value.wtxid)
                    + FfiConverterOptionalString.allocationSize(value.reason)
                )
            }
            is Warning.EvaluatingFork -> {
                4UL
            }
            is Warning.UnexpectedSyncError -> {
                (
                    Int.SIZE_BYTES.toULong()
                    + FfiConverterString.allocationSize(value.warning)
                )
            }
            is Warning.RequestFailed -> {
                4UL
            }
        }
    }

    /**
     * Each branch puts its tag before any payload, which is the order read expects when it
     * dispatches.
     */
    override fun write(value: Warning, buf: ByteBuffer) {
        when(value) {
            is Warning.NeedConnections -> {
                buf.putInt(1)
                Unit
            }
            is Warning.PeerTimedOut -> {
                buf.putInt(2)
                Unit
            }
            is Warning.CouldNotConnect -> {
                buf.putInt(3)
                Unit
            }
            is Warning.NoCompactFilters -> {
                buf.putInt(4)
                Unit
            }
            is Warning.PotentialStaleTip -> {
                buf.putInt(5)
                Unit
            }
            is Warning.UnsolicitedMessage -> {
                buf.putInt(6)
                Unit
            }
            is Warning.TransactionRejected -> {
                // Tag 7 is followed by wtxid and then the optional reason, matching the order read
                // uses.
                buf.putInt(7)
                FfiConverterString.write(value.wtxid, buf)
                FfiConverterOptionalString.write(value.reason, buf)
                Unit
            }
            is Warning.EvaluatingFork -> {
                buf.putInt(8)
                Unit
            }
            is Warning.UnexpectedSyncError -> {
                // Tag 9 carries one string, the warning text, so its size is 4 plus that string's
                // size.
                buf.putInt(9)
                FfiConverterString.write(value.warning, buf)
                Unit
            }
            is Warning.RequestFailed -> {
                buf.putInt(10)
                Unit
            }
        }
    }
}
