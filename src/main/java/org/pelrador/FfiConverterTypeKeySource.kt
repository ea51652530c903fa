/*
 * Serializes a KeySource as the fingerprint string followed by the derivation path; read takes
 * them in that order to build the KeySource, allocationSize sums both sizes, and write emits them
 * in the same order.
 */
package org.pelrador

import java.nio.ByteBuffer

object FfiConverterTypeKeySource: FfiConverterRustBuffer<KeySource> {
    override fun read(buf: ByteBuffer): KeySource {
        return KeySource(
            FfiConverterString.read(buf),
            FfiConverterTypeDerivationPath.read(buf),
        )
    }

    override fun allocationSize(value: KeySource): ULong = (
        FfiConverterString.allocationSize(value.fingerprint)
                + FfiConverterTypeDerivationPath.allocationSize(value.path)
            )

    override fun write(value: KeySource, buf: ByteBuffer) {
        FfiConverterString.write(value.fingerprint, buf)
        FfiConverterTypeDerivationPath.write(value.path, buf)
    }
}
