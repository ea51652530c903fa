/*
 * Moves a Wallet across the boundary as a Long handle: lower returns the value from
 * uniffiCloneHandle, lift wraps a raw handle, and read and write carry that handle as 8 bytes.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeWallet: FfiConverter<Wallet, Long> {
    override fun lower(value: Wallet): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Wallet {
        return Wallet(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Wallet {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Wallet) = 8UL

    override fun write(value: Wallet, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
