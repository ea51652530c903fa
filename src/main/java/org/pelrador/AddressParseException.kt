package org.pelrador

import java.nio.ByteBuffer

/**
 * Why an address did not parse.
 */
sealed class AddressParseException: kotlin.Exception() {
    class Base58(
    ) : AddressParseException() {
        override val message
            get() = ""
    }

    class Bech32(
    ) : AddressParseException() {
        override val message
            get() = ""
    }

    class UnknownHrp(
    ) : AddressParseException() {
        override val message
            get() = ""
    }

    class NetworkValidation(
    ) : AddressParseException() {
        override val message
            get() = ""
    }

    class OtherAddressParseErr(
    ) : AddressParseException() {
        override val message
            get() = ""
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<AddressParseException> {
        override fun lift(error_buf: RustBuffer.ByValue): AddressParseException = FfiConverterTypeAddressParseError.lift(error_buf)
    }
}

public object FfiConverterTypeAddressParseError : FfiConverterRustBuffer<AddressParseException>{
    override fun read(buf: ByteBuffer): AddressParseException {
        return when(buf.getInt()) {
            1 -> AddressParseException.Base58()
            2 -> AddressParseException.Bech32()
            3 -> AddressParseException.UnknownHrp()
            4 -> AddressParseException.NetworkValidation()
            5 -> AddressParseException.OtherAddressParseErr()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: AddressParseException): ULong {
        return when(value) {
            is AddressParseException.Base58 -> (
                4UL
            )
            is AddressParseException.Bech32 -> (
                4UL
            )
            is AddressParseException.UnknownHrp -> (
                4UL
            )
            is AddressParseException.NetworkValidation -> (
                4UL
            )
            is AddressParseException.OtherAddressParseErr -> (
                4UL
            )
        }
    }

    override fun write(value: AddressParseException, buf: ByteBuffer) {
        when(value) {
            is AddressParseException.Base58 -> {
                buf.putInt(1)
                Unit
            }
            is AddressParseException.Bech32 -> {
                buf.putInt(2)
                Unit
            }
            is AddressParseException.UnknownHrp -> {
                buf.putInt(3)
                Unit
            }
            is AddressParseException.NetworkValidation -> {
                buf.putInt(4)
                Unit
            }
            is AddressParseException.OtherAddressParseErr -> {
                buf.putInt(5)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
