package org.pelrador

import java.nio.ByteBuffer

/**
 * EsploraException uses the same layout: a 4-byte Int tag, then the variant's fields in order. Its
 * numbering is independent of ElectrumException's; RequestAlreadyConsumed is 13 here but 17 there.
 */
public object FfiConverterTypeEsploraError : FfiConverterRustBuffer<EsploraException>{
    override fun read(buf: ByteBuffer): EsploraException {
        
            // Valid tags run 1..14. Any other value throws instead of producing a variant.
            return when(buf.getInt()) {
            1 -> EsploraException.Minreq(
                errorMessage = FfiConverterString.read(buf)
                )
            // HttpResponse carries two fields, status then errorMessage. Kotlin evaluates named
            // arguments in the order written, so status is read first. Swapping these two lines
            // would misread both fields.
            2 -> EsploraException.HttpResponse(
                status = FfiConverterUShort.read(buf),
                errorMessage = FfiConverterString.read(buf)
                )
            3 -> EsploraException.Parsing(
                errorMessage = FfiConverterString.read(buf)
                )
            4 -> EsploraException.StatusCode(
                errorMessage = FfiConverterString.read(buf)
                )
            5 -> EsploraException.BitcoinEncoding(
                errorMessage = FfiConverterString.read(buf)
                )
            6 -> EsploraException.HexToArray(
                errorMessage = FfiConverterString.read(buf)
                )
            7 -> EsploraException.HexToBytes(
                errorMessage = FfiConverterString.read(buf)
                )
            8 -> EsploraException.TransactionNotFound()
            // height is read as a UInt, not a string, so this variant's payload is a fixed-size
            // number.
            9 -> EsploraException.HeaderHeightNotFound(
                height = FfiConverterUInt.read(buf)
                )
            10 -> EsploraException.HeaderHashNotFound()
            11 -> EsploraException.InvalidHttpHeaderName(
                name = FfiConverterString.read(buf)
                )
            // The field is named value. In write and allocationSize, value.value is this field of
            // the exception, not the parameter itself.
            12 -> EsploraException.InvalidHttpHeaderValue(
                value = FfiConverterString.read(buf)
                )
            13 -> EsploraException.RequestAlreadyConsumed()
            14 -> EsploraException.InvalidResponse()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    @Suppress("UNUSED_PARAMETER")
    override fun allocationSize(value: EsploraException): ULong {
        // HttpResponse is the only variant here with two fields, so its size is 4 plus the
        // UShort's size plus the string's size. Fieldless variants such as TransactionNotFound
        // take exactly 4 bytes.
        return when(value) {
            is EsploraException.Minreq -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is EsploraException.HttpResponse -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterUShort.allocationSize(value.status)
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is EsploraException.Parsing -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is EsploraException.StatusCode -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is EsploraException.BitcoinEncoding -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is EsploraException.HexToArray -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is EsploraException.HexToBytes -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is EsploraException.TransactionNotFound -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is EsploraException.HeaderHeightNotFound -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterUInt.allocationSize(value.height)
                )
            }
            is EsploraException.HeaderHashNotFound -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is EsploraException.InvalidHttpHeaderName -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.name)
                )
            }
            is EsploraException.InvalidHttpHeaderValue -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.value)
                )
            }
            is EsploraException.RequestAlreadyConsumed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is EsploraException.InvalidResponse -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
        }
    }

    override fun write(value: EsploraException, buf: ByteBuffer) {
        when(value) {
            is EsploraException.Minreq -> {
                buf.putInt(1)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is EsploraException.HttpResponse -> {
                // status must be written before errorMessage to match the order read consumes
                // them.
                buf.putInt(2)
                FfiConverterUShort.write(value.status, buf)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is EsploraException.Parsing -> {
                buf.putInt(3)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is EsploraException.StatusCode -> {
                buf.putInt(4)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is EsploraException.BitcoinEncoding -> {
                buf.putInt(5)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is EsploraException.HexToArray -> {
                buf.putInt(6)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is EsploraException.HexToBytes -> {
                buf.putInt(7)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is EsploraException.TransactionNotFound -> {
                buf.putInt(8)
                Unit
            }
            is EsploraException.HeaderHeightNotFound -> {
                buf.putInt(9)
                // The height is written with the same UInt converter that read uses, so both sides
                // agree on its width.
                FfiConverterUInt.write(value.height, buf)
                Unit
            }
            is EsploraException.HeaderHashNotFound -> {
                buf.putInt(10)
                Unit
            }
            is EsploraException.InvalidHttpHeaderName -> {
                buf.putInt(11)
                FfiConverterString.write(value.name, buf)
                Unit
            }
            is EsploraException.InvalidHttpHeaderValue -> {
                // value.value is the variant's header-value string, not the whole exception.
                buf.putInt(12)
                FfiConverterString.write(value.value, buf)
                Unit
            }
            is EsploraException.RequestAlreadyConsumed -> {
                buf.putInt(13)
                Unit
            }
            is EsploraException.InvalidResponse -> {
                buf.putInt(14)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
