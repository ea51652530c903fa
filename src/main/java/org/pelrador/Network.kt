/*
 * Encodes a network as a 4-byte value equal to its ordinal plus one, so the order of the constants
 * defines the encoding.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A bitcoin network.
 */
enum class Network {
    /**
     * Inserting or reordering constants changes the numbers that read and write use.
     */
    BITCOIN,
    TESTNET,
    TESTNET4,
    SIGNET,
    REGTEST;

    companion object
}

public object FfiConverterTypeNetwork: FfiConverterRustBuffer<Network> {
    override fun read(buf: ByteBuffer) = try {
        // For example, tag 3 gives index 2, which is TESTNET4. Tag 0 or 6 gives an index out of
        // range, which is rethrown as a RuntimeException.
        Network.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: Network) = 4UL

    override fun write(value: Network, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
