package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypePersistenceError : FfiConverterRustBuffer<PersistenceException> {
    override fun read(buf: ByteBuffer): PersistenceException {
        
            // Tag 1 is the only known variant. Any other tag means the buffer and this reader
            // disagree on layout, so reading throws instead of guessing.
            return when(buf.getInt()) {
            1 -> PersistenceException.Reason(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    override fun allocationSize(value: PersistenceException): ULong {
        // Reason takes the 4-byte tag plus the encoded size of its message. This must equal what
        // write() puts.
        return when(value) {
            is PersistenceException.Reason -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
        }
    }

    override fun write(value: PersistenceException, buf: ByteBuffer) {
        when(value) {
            is PersistenceException.Reason -> {
                // This tag must match the one read() expects for Reason, or values stop
                // round-tripping.
                buf.putInt(1)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
