/*
 * Serializes DescriptorKeyException into a buffer as a 4-byte variant tag from 1 to 4, followed by
 * the error message string for the Parse and Bip32 variants only. The read, allocationSize and
 * write methods must agree on this tag order and layout.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeDescriptorKeyError : FfiConverterRustBuffer<DescriptorKeyException>{
    override fun read(buf: ByteBuffer): DescriptorKeyException {
        // Reads the tag first; an unknown tag throws RuntimeException without consuming anything
        // further.
        return when(buf.getInt()) {
            1 -> DescriptorKeyException.Parse(
                FfiConverterString.read(buf),
                )
            // InvalidKeyType carries no payload, so only the tag is consumed from the buffer.
            2 -> DescriptorKeyException.InvalidKeyType()
            3 -> DescriptorKeyException.Bip32(
                FfiConverterString.read(buf),
                )
            4 -> DescriptorKeyException.CannotChangeWildcardType()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Gives an upper bound rather than the exact size. For example, Parse with a 5-character
     * message reserves 4 + 4 + 15 = 23 bytes.
     */
    override fun allocationSize(value: DescriptorKeyException): ULong {
        return when(value) {
            is DescriptorKeyException.Parse -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is DescriptorKeyException.InvalidKeyType -> (
                4UL
            )
            is DescriptorKeyException.Bip32 -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is DescriptorKeyException.CannotChangeWildcardType -> (
                4UL
            )
        }
    }

    override fun write(value: DescriptorKeyException, buf: ByteBuffer) {
        // The tags written here must match the ones read above, or a round trip yields a different
        // variant.
        when(value) {
            is DescriptorKeyException.Parse -> {
                buf.putInt(1)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is DescriptorKeyException.InvalidKeyType -> {
                buf.putInt(2)
                Unit
            }
            is DescriptorKeyException.Bip32 -> {
                buf.putInt(3)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is DescriptorKeyException.CannotChangeWildcardType -> {
                buf.putInt(4)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
