/*
 * Maps an EsploraClient to and from a Long handle; write stores the lowered handle as eight buffer
 * bytes, and read lifts it back.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeEsploraClient: FfiConverter<EsploraClient, Long> {
    override fun lift(value: Long): EsploraClient {
        return EsploraClient(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): EsploraClient {
        return lift(buf.getLong())
    }

    override fun lower(value: EsploraClient): Long {
        return value.uniffiCloneHandle()
    }

    /**
     * Eight bytes, matching the putLong and getLong calls.
     */
    override fun allocationSize(value: EsploraClient) = 8UL

    override fun write(value: EsploraClient, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
