package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypePkOrF : FfiConverterRustBuffer<PkOrF>{
    override fun read(buf: ByteBuffer): PkOrF {
        // Tags 1, 2 and 3 select Pubkey, XOnlyPubkey and Fingerprint. Each variant carries one
        // string, and an unknown tag throws rather than falling back to a default variant.
        return when(buf.getInt()) {
            1 -> PkOrF.Pubkey(
                FfiConverterString.read(buf),
                )
            2 -> PkOrF.XOnlyPubkey(
                FfiConverterString.read(buf),
                )
            3 -> PkOrF.Fingerprint(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * All three variants have the same size: 4 bytes of tag plus the string's encoded size. Only
     * the tag tells them apart in the buffer.
     */
    override fun allocationSize(value: PkOrF): ULong {
        return when(value) {
            is PkOrF.Pubkey -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.`value`)
                )
            }
            is PkOrF.XOnlyPubkey -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.`value`)
                )
            }
            is PkOrF.Fingerprint -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.`value`)
                )
            }
        }
    }

    override fun write(value: PkOrF, buf: ByteBuffer) {
        // The tags written here must equal those read() maps back. Swapping two of them would
        // decode a key as the wrong kind without any error.
        when(value) {
            is PkOrF.Pubkey -> {
                buf.putInt(1)
                FfiConverterString.write(value.`value`, buf)
            }
            is PkOrF.XOnlyPubkey -> {
                buf.putInt(2)
                FfiConverterString.write(value.`value`, buf)
            }
            is PkOrF.Fingerprint -> {
                buf.putInt(3)
                FfiConverterString.write(value.`value`, buf)
            }
        }
    }
}
