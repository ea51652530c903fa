/*
 * Converts ParseAmountException values to and from a byte buffer. Each variant is written as a
 * 4-byte integer tag from 1 to 6, followed by its fields. Only InvalidCharacter has a field, a
 * string message. read, allocationSize and write must give each variant the same tag, or values
 * will decode as the wrong variant.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeParseAmountError : FfiConverterRustBuffer<ParseAmountException>{
    override fun read(buf: ByteBuffer): ParseAmountException {
        // The tag is read first and picks the variant. Any value outside 1..6 throws a
        // RuntimeException instead of returning a variant.
        return when(buf.getInt()) {
            1 -> ParseAmountException.OutOfRange()
            2 -> ParseAmountException.TooPrecise()
            3 -> ParseAmountException.MissingDigits()
            4 -> ParseAmountException.InputTooLarge()
            5 -> ParseAmountException.InvalidCharacter(
                FfiConverterString.read(buf),
                )
            6 -> ParseAmountException.OtherParseAmountErr()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Every variant costs 4 bytes for its tag. InvalidCharacter adds whatever FfiConverterString
     * reports for its message.
     */
    override fun allocationSize(value: ParseAmountException): ULong {
        return when(value) {
            is ParseAmountException.OutOfRange -> (
                4UL
            )
            is ParseAmountException.TooPrecise -> (
                4UL
            )
            is ParseAmountException.MissingDigits -> (
                4UL
            )
            is ParseAmountException.InputTooLarge -> (
                4UL
            )
            is ParseAmountException.InvalidCharacter -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is ParseAmountException.OtherParseAmountErr -> (
                4UL
            )
        }
    }

    override fun write(value: ParseAmountException, buf: ByteBuffer) {
        when(value) {
            is ParseAmountException.OutOfRange -> {
                buf.putInt(1)
                Unit
            }
            is ParseAmountException.TooPrecise -> {
                buf.putInt(2)
                Unit
            }
            is ParseAmountException.MissingDigits -> {
                buf.putInt(3)
                Unit
            }
            is ParseAmountException.InputTooLarge -> {
                buf.putInt(4)
                Unit
            }
            is ParseAmountException.InvalidCharacter -> {
                // Tag 5 must come before the message, because read looks for the string only after
                // it has seen tag 5.
                buf.putInt(5)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is ParseAmountException.OtherParseAmountErr -> {
                buf.putInt(6)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
