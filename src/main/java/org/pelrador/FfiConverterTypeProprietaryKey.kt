/*
 * Converts a proprietary key made of a byte-array prefix, an unsigned-byte subtype and a
 * byte-array key to and from a byte buffer, one field at a time.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeProprietaryKey: FfiConverterRustBuffer<ProprietaryKey> {
    override fun read(buf: ByteBuffer): ProprietaryKey {
        return ProprietaryKey(
            FfiConverterByteArray.read(buf),
            FfiConverterUByte.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: ProprietaryKey) = (
            FfiConverterByteArray.allocationSize(value.prefix) +
            FfiConverterUByte.allocationSize(value.subtype) +
            FfiConverterByteArray.allocationSize(value.key)
    )

    /**
     * The order prefix, subtype, key must match read, because nothing in the buffer tells the two
     * byte arrays apart.
     */
    override fun write(value: ProprietaryKey, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.prefix, buf)
            FfiConverterUByte.write(value.subtype, buf)
            FfiConverterByteArray.write(value.key, buf)
    }
}
