/*
 * Serializes a Key as its typeValue through the UByte converter, followed by its key bytes through
 * the byte-array converter; read, write and allocationSize all use that order.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeKey: FfiConverterRustBuffer<Key> {
    override fun read(buf: ByteBuffer): Key {
        return Key(
            FfiConverterUByte.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: Key): ULong = (
            FfiConverterUByte.allocationSize(value.typeValue)
                    + FfiConverterByteArray.allocationSize(value.key)
            )

    override fun write(value: Key, buf: ByteBuffer) {
        FfiConverterUByte.write(value.typeValue, buf)
        FfiConverterByteArray.write(value.key, buf)
    }
}
