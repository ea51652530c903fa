/*
 * Converts a record of keychain kind, last derivation index and checksum to and from a byte
 * buffer, with each field handled by its own converter. Read and write must visit the fields in
 * the same order, or the bytes are misparsed.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypePreV1WalletKeychain: FfiConverterRustBuffer<PreV1WalletKeychain> {
    override fun read(buf: ByteBuffer): PreV1WalletKeychain {
        return PreV1WalletKeychain(
            FfiConverterTypeKeychainKind.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The size is the sum of the three field sizes, matching exactly what write puts into the
     * buffer.
     */
    override fun allocationSize(value: PreV1WalletKeychain) = (
            FfiConverterTypeKeychainKind.allocationSize(value.keychain) +
            FfiConverterUInt.allocationSize(value.lastDerivationIndex) +
            FfiConverterString.allocationSize(value.checksum)
    )

    override fun write(value: PreV1WalletKeychain, buf: ByteBuffer) {
            FfiConverterTypeKeychainKind.write(value.keychain, buf)
            FfiConverterUInt.write(value.lastDerivationIndex, buf)
            FfiConverterString.write(value.checksum, buf)
    }
}
