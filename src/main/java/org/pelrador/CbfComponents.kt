/*
 * Pairs a compact block filter node with its client and moves the pair across the native boundary
 * as one record. The client is written first and the node second, and read consumes them in that
 * same order, so write and read must keep the order in step.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A compact block filter node and the client that talks to it.
 */
data class CbfComponents (
    var `client`: CbfClient,
    var `node`: CbfNode
) : Disposable {
    /**
     * Passes both members to Disposable.destroy in a single call, client first.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`client`,
            this.`node`,
        )
    }

    companion object
}

public object FfiConverterTypeCbfComponents: FfiConverterRustBuffer<CbfComponents> {
    override fun read(buf: ByteBuffer): CbfComponents {
        return CbfComponents(
            FfiConverterTypeCbfClient.read(buf),
            FfiConverterTypeCbfNode.read(buf),
        )
    }

    override fun allocationSize(value: CbfComponents) = (
            FfiConverterTypeCbfClient.allocationSize(value.`client`) +
            FfiConverterTypeCbfNode.allocationSize(value.`node`)
    )

    override fun write(value: CbfComponents, buf: ByteBuffer) {
            FfiConverterTypeCbfClient.write(value.`client`, buf)
            FfiConverterTypeCbfNode.write(value.`node`, buf)
    }
}
