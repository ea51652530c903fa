/*
 * Converts PSBT parse errors between an FFI byte buffer and Kotlin exceptions. The two cases share
 * the same shape, a message string, and differ only in their 4-byte tag: 1 for PsbtEncoding and 2
 * for Base64Encoding. The companion ErrorHandler lifts a failed call's error buffer through
 * FfiConverterTypePsbtParseError, which keeps read, allocationSize and write in step.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Why a PSBT did not parse.
 */
sealed class PsbtParseException: kotlin.Exception() {
    class PsbtEncoding(
        val `errorMessage`: String,
    ) : PsbtParseException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class Base64Encoding(
        val `errorMessage`: String,
    ) : PsbtParseException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<PsbtParseException> {
        override fun lift(error_buf: RustBuffer.ByValue): PsbtParseException = FfiConverterTypePsbtParseError.lift(error_buf)
    }
}

public object FfiConverterTypePsbtParseError : FfiConverterRustBuffer<PsbtParseException>{
    override fun read(buf: ByteBuffer): PsbtParseException {
        // Only the tag tells the two cases apart, since both carry one string. A tag other than 1
        // or 2 throws.
        return when(buf.getInt()) {
            1 -> PsbtParseException.PsbtEncoding(
                FfiConverterString.read(buf),
                )
            2 -> PsbtParseException.Base64Encoding(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: PsbtParseException): ULong {
        return when(value) {
            is PsbtParseException.PsbtEncoding -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is PsbtParseException.Base64Encoding -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
        }
    }

    /**
     * Writes the tag and then the message, the order that read expects. A Base64Encoding error
     * with message m becomes int 2 followed by the string encoding of m.
     */
    override fun write(value: PsbtParseException, buf: ByteBuffer) {
        when(value) {
            is PsbtParseException.PsbtEncoding -> {
                buf.putInt(1)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is PsbtParseException.Base64Encoding -> {
                buf.putInt(2)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
