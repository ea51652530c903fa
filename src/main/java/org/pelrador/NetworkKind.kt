package org.pelrador

import java.nio.ByteBuffer

/**
 * Main network or one of the test networks: what keys and addresses are encoded for.
 */
enum class NetworkKind {
    MAIN,
    TEST;

    companion object
}

public object FfiConverterTypeNetworkKind: FfiConverterRustBuffer<NetworkKind> {
    override fun read(buf: ByteBuffer) = try {
        NetworkKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: NetworkKind) = 4UL

    override fun write(value: NetworkKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
