/*
 * Lists the script kinds a descriptor can describe, each sent across the Rust boundary as a 4-byte
 * integer.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * The kind of script a descriptor describes.
 */
enum class DescriptorType {
    BARE,
    SH,
    PKH,
    WPKH,
    WSH,
    SH_WSH,
    SH_WPKH,
    SH_SORTED_MULTI,
    WSH_SORTED_MULTI,
    SH_WSH_SORTED_MULTI,
    TR;

    companion object
}

public object FfiConverterTypeDescriptorType: FfiConverterRustBuffer<DescriptorType> {
    override fun read(buf: ByteBuffer) = try {
        // Tag n is the constant at ordinal n - 1, so 1 is BARE and 11 is TR. A tag of 0 or 12
        // throws, and reordering the constants changes every tag.
        DescriptorType.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: DescriptorType) = 4UL

    override fun write(value: DescriptorType, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
