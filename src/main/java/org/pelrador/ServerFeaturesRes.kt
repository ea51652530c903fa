/*
 * Carries the server features record across the FFI as six fields written one after another. The
 * order is version, genesis hash, the minimum and maximum protocol strings, then an optional hash
 * function and an optional pruning value. Read, allocationSize and write walk the fields in that
 * same order, and the last two go through optional converters so either may be null.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * What an Electrum server says about itself.
 */
data class ServerFeaturesRes (
    var `serverVersion`: String,
    var `genesisHash`: BlockHash,
    var `protocolMin`: String,
    var `protocolMax`: String,
    var `hashFunction`: String?,
    var `pruning`: Long?
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`serverVersion`,
            this.`genesisHash`,
            this.`protocolMin`,
            this.`protocolMax`,
            this.`hashFunction`,
            this.`pruning`,
        )
    }

    companion object
}

public object FfiConverterTypeServerFeaturesRes: FfiConverterRustBuffer<ServerFeaturesRes> {
    /**
     * protocolMin and protocolMax are both plain strings. Swapping their reads would still compile
     * but would return them reversed.
     */
    override fun read(buf: ByteBuffer): ServerFeaturesRes {
        return ServerFeaturesRes(
            FfiConverterString.read(buf),
            FfiConverterTypeBlockHash.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalLong.read(buf),
        )
    }

    /**
     * The total is the sum of each field's size. A null hashFunction or pruning adds whatever its
     * optional converter reports for an absent value.
     */
    override fun allocationSize(value: ServerFeaturesRes) = (
            FfiConverterString.allocationSize(value.`serverVersion`) +
            FfiConverterTypeBlockHash.allocationSize(value.`genesisHash`) +
            FfiConverterString.allocationSize(value.`protocolMin`) +
            FfiConverterString.allocationSize(value.`protocolMax`) +
            FfiConverterOptionalString.allocationSize(value.`hashFunction`) +
            FfiConverterOptionalLong.allocationSize(value.`pruning`)
    )

    override fun write(value: ServerFeaturesRes, buf: ByteBuffer) {
            FfiConverterString.write(value.`serverVersion`, buf)
            FfiConverterTypeBlockHash.write(value.`genesisHash`, buf)
            FfiConverterString.write(value.`protocolMin`, buf)
            FfiConverterString.write(value.`protocolMax`, buf)
            FfiConverterOptionalString.write(value.`hashFunction`, buf)
            FfiConverterOptionalLong.write(value.`pruning`, buf)
    }
}
