/*
 * Describes how a scan runs, as a sealed type that is either Sync with no data or Recovery with a
 * used script index and a header checkpoint. FfiConverterTypeScanType moves it through a buffer as
 * a 4-byte tag, 1 or 2. For Recovery only, the tag is followed by the index and then the
 * checkpoint.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * How the compact block filter node scans.
 */
sealed class ScanType: Disposable {
    object Sync : ScanType() {
        override fun destroy() = Unit
    }
    data class Recovery(
        val `usedScriptIndex`: UInt,
        val `checkpoint`: HeaderCheckpoint
    ) : ScanType() {
        /**
         * Passes both fields to Disposable.destroy. Sync has no fields, so its destroy does
         * nothing.
         */
        override fun destroy() {
            Disposable.destroy(this.`usedScriptIndex`, this.`checkpoint`)
        }
    }

    companion object
}

public object FfiConverterTypeScanType : FfiConverterRustBuffer<ScanType>{
    override fun read(buf: ByteBuffer): ScanType {
        return when(buf.getInt()) {
            1 -> ScanType.Sync
            2 -> ScanType.Recovery(
                FfiConverterUInt.read(buf),
                FfiConverterTypeHeaderCheckpoint.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Sync takes only its 4-byte tag. Recovery adds the sizes of its index and checkpoint, in the
     * order that write emits them.
     */
    override fun allocationSize(value: ScanType): ULong {
        return when(value) {
            is ScanType.Sync -> (
                4UL
            )
            is ScanType.Recovery -> (
                4UL
                + FfiConverterUInt.allocationSize(value.`usedScriptIndex`)
                + FfiConverterTypeHeaderCheckpoint.allocationSize(value.`checkpoint`)
            )
        }
    }

    override fun write(value: ScanType, buf: ByteBuffer) {
        when(value) {
            is ScanType.Sync -> {
                buf.putInt(1)
                Unit
            }
            is ScanType.Recovery -> {
                buf.putInt(2)
                FfiConverterUInt.write(value.`usedScriptIndex`, buf)
                FfiConverterTypeHeaderCheckpoint.write(value.`checkpoint`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
