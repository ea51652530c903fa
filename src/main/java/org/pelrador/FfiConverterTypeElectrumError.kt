package org.pelrador

import java.nio.ByteBuffer

/**
 * ElectrumException crosses the boundary as a 4-byte Int variant tag followed by that variant's
 * fields in declaration order. read, allocationSize and write must agree on every tag number and
 * field order. Otherwise the other side decodes the wrong variant or misreads the bytes after it.
 */
public object FfiConverterTypeElectrumError : FfiConverterRustBuffer<ElectrumException>{
    override fun read(buf: ByteBuffer): ElectrumException {
        
            // Tags start at 1, not 0. Any tag outside 1..17 means the buffer and this enum
            // disagree, so read throws rather than guessing a variant.
            return when(buf.getInt()) {
            1 -> ElectrumException.IoException(
                errorMessage = FfiConverterString.read(buf)
                )
            2 -> ElectrumException.Json(
                errorMessage = FfiConverterString.read(buf)
                )
            3 -> ElectrumException.Hex(
                errorMessage = FfiConverterString.read(buf)
                )
            4 -> ElectrumException.Protocol(
                errorMessage = FfiConverterString.read(buf)
                )
            5 -> ElectrumException.Bitcoin(
                errorMessage = FfiConverterString.read(buf)
                )
            // Fieldless variants consume only the tag. Reading a string here would shift every
            // later read in the buffer.
            6 -> ElectrumException.AlreadySubscribed()
            7 -> ElectrumException.NotSubscribed()
            8 -> ElectrumException.InvalidResponse(
                errorMessage = FfiConverterString.read(buf)
                )
            9 -> ElectrumException.Message(
                errorMessage = FfiConverterString.read(buf)
                )
            // This variant's single string field is domain, not errorMessage, but it is encoded
            // exactly like the other string fields.
            10 -> ElectrumException.InvalidDnsNameException(
                domain = FfiConverterString.read(buf)
                )
            11 -> ElectrumException.MissingDomain()
            12 -> ElectrumException.AllAttemptsErrored()
            13 -> ElectrumException.SharedIoException(
                errorMessage = FfiConverterString.read(buf)
                )
            14 -> ElectrumException.CouldntLockReader()
            15 -> ElectrumException.Mpsc()
            16 -> ElectrumException.CouldNotCreateConnection(
                errorMessage = FfiConverterString.read(buf)
                )
            17 -> ElectrumException.RequestAlreadyConsumed()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    @Suppress("UNUSED_PARAMETER")
    override fun allocationSize(value: ElectrumException): ULong {
        // The size is always the 4-byte tag plus each field's own size. A fieldless variant such
        // as MissingDomain takes exactly 4 bytes. A string-bearing variant takes 4 plus whatever
        // FfiConverterString.allocationSize reports for its text.
        return when(value) {
            is ElectrumException.IoException -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is ElectrumException.Json -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is ElectrumException.Hex -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is ElectrumException.Protocol -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is ElectrumException.Bitcoin -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is ElectrumException.AlreadySubscribed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is ElectrumException.NotSubscribed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is ElectrumException.InvalidResponse -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is ElectrumException.Message -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is ElectrumException.InvalidDnsNameException -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.domain)
                )
            }
            is ElectrumException.MissingDomain -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is ElectrumException.AllAttemptsErrored -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is ElectrumException.SharedIoException -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is ElectrumException.CouldntLockReader -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is ElectrumException.Mpsc -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is ElectrumException.CouldNotCreateConnection -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is ElectrumException.RequestAlreadyConsumed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
        }
    }

    /**
     * Each branch writes the tag first and then the fields, using the same numbers read expects. A
     * new variant needs a matching case in all three methods.
     */
    override fun write(value: ElectrumException, buf: ByteBuffer) {
        when(value) {
            is ElectrumException.IoException -> {
                buf.putInt(1)
                FfiConverterString.write(value.errorMessage, buf)
                // Ending every branch with Unit gives all branches one type, so the when can be
                // used as an expression and checked for exhaustiveness.
                Unit
            }
            is ElectrumException.Json -> {
                buf.putInt(2)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is ElectrumException.Hex -> {
                buf.putInt(3)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is ElectrumException.Protocol -> {
                buf.putInt(4)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is ElectrumException.Bitcoin -> {
                buf.putInt(5)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is ElectrumException.AlreadySubscribed -> {
                buf.putInt(6)
                Unit
            }
            is ElectrumException.NotSubscribed -> {
                buf.putInt(7)
                Unit
            }
            is ElectrumException.InvalidResponse -> {
                buf.putInt(8)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is ElectrumException.Message -> {
                buf.putInt(9)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is ElectrumException.InvalidDnsNameException -> {
                buf.putInt(10)
                FfiConverterString.write(value.domain, buf)
                Unit
            }
            is ElectrumException.MissingDomain -> {
                buf.putInt(11)
                Unit
            }
            is ElectrumException.AllAttemptsErrored -> {
                buf.putInt(12)
                Unit
            }
            is ElectrumException.SharedIoException -> {
                buf.putInt(13)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is ElectrumException.CouldntLockReader -> {
                buf.putInt(14)
                Unit
            }
            is ElectrumException.Mpsc -> {
                buf.putInt(15)
                Unit
            }
            is ElectrumException.CouldNotCreateConnection -> {
                buf.putInt(16)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is ElectrumException.RequestAlreadyConsumed -> {
                buf.putInt(17)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
