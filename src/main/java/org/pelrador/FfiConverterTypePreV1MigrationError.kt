package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypePreV1MigrationError : FfiConverterRustBuffer<PreV1MigrationException> {
    override fun read(buf: ByteBuffer): PreV1MigrationException {
        
            // Tags 1 to 4 map to SqliteOnly, Sqlite, InvalidKeychain and InvalidChecksum in that
            // order. SqliteOnly has nothing after its tag, and each of the others is followed by
            // one string.
            return when(buf.getInt()) {
            // Only the 4-byte tag is consumed here, so the next value starts right after it.
            1 -> PreV1MigrationException.SqliteOnly()
            2 -> PreV1MigrationException.Sqlite(
                FfiConverterString.read(buf),
                )
            3 -> PreV1MigrationException.InvalidKeychain(
                FfiConverterString.read(buf),
                )
            4 -> PreV1MigrationException.InvalidChecksum(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * SqliteOnly is 4 bytes. Each other variant is 4 plus the encoded size of its one string.
     * These totals must match exactly what write() puts for the same variant.
     */
    override fun allocationSize(value: PreV1MigrationException): ULong {
        return when(value) {
            is PreV1MigrationException.SqliteOnly -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is PreV1MigrationException.Sqlite -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
            is PreV1MigrationException.InvalidKeychain -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.keychain)
                )
            }
            is PreV1MigrationException.InvalidChecksum -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.errorMessage)
                )
            }
        }
    }

    override fun write(value: PreV1MigrationException, buf: ByteBuffer) {
        when(value) {
            is PreV1MigrationException.SqliteOnly -> {
                // No payload follows tag 1, matching read(), which reads nothing more for
                // SqliteOnly.
                buf.putInt(1)
                Unit
            }
            is PreV1MigrationException.Sqlite -> {
                buf.putInt(2)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
            is PreV1MigrationException.InvalidKeychain -> {
                // InvalidKeychain stores its keychain field, not an errorMessage, in the string
                // slot that read() fills for this variant.
                buf.putInt(3)
                FfiConverterString.write(value.keychain, buf)
                Unit
            }
            is PreV1MigrationException.InvalidChecksum -> {
                buf.putInt(4)
                FfiConverterString.write(value.errorMessage, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
