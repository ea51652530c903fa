/*
 * Pairs a ULong height with a Header and converts the pair to and from a byte buffer. The height
 * goes first as 8 bytes, then the header through FfiConverterTypeHeader. destroy passes both
 * fields to Disposable.destroy.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A new tip announced by an Electrum server.
 */
data class HeaderNotification (
    var `height`: ULong,
    var `header`: Header
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`height`,
            this.`header`,
        )
    }

    companion object
}

public object FfiConverterTypeHeaderNotification: FfiConverterRustBuffer<HeaderNotification> {
    override fun read(buf: ByteBuffer): HeaderNotification {
        return HeaderNotification(
            FfiConverterULong.read(buf),
            FfiConverterTypeHeader.read(buf),
        )
    }

    /**
     * The size is 8 bytes for the height plus the header's full size.
     */
    override fun allocationSize(value: HeaderNotification) = (
            FfiConverterULong.allocationSize(value.`height`) +
            FfiConverterTypeHeader.allocationSize(value.`header`)
    )

    override fun write(value: HeaderNotification, buf: ByteBuffer) {
            FfiConverterULong.write(value.`height`, buf)
            FfiConverterTypeHeader.write(value.`header`, buf)
    }
}
