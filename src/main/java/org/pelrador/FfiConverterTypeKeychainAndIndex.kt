/*
 * Serializes a KeychainAndIndex as its keychain kind followed by its UInt index. The kind goes
 * through FfiConverterTypeKeychainKind, which writes a fixed 4-byte int, so the index always
 * starts 4 bytes after the record begins.
 */
package org.pelrador

import java.nio.ByteBuffer

object FfiConverterTypeKeychainAndIndex: FfiConverterRustBuffer<KeychainAndIndex> {
    override fun read(buf: ByteBuffer): KeychainAndIndex {
        return KeychainAndIndex(
            FfiConverterTypeKeychainKind.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: KeychainAndIndex): ULong = (
            FfiConverterTypeKeychainKind.allocationSize(value.keychain)
                    + FfiConverterUInt.allocationSize(value.index)
            )

    override fun write(value: KeychainAndIndex, buf: ByteBuffer) {
        FfiConverterTypeKeychainKind.write(value.keychain, buf)
        FfiConverterUInt.write(value.index, buf)
    }
}
