/*
 * Holds the six fields of a block header and converts them to and from a byte buffer in
 * declaration order: version, previous block hash, merkle root, time, bits and nonce. read,
 * allocationSize and write follow that same order, which the layout depends on. destroy passes
 * every field to Disposable.destroy.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A block header.
 */
data class Header (
    var `version`: Int,
    var `prevBlockhash`: BlockHash,
    var `merkleRoot`: TxMerkleNode,
    var `time`: UInt,
    var `bits`: UInt,
    var `nonce`: UInt
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`version`,
            this.`prevBlockhash`,
            this.`merkleRoot`,
            this.`time`,
            this.`bits`,
            this.`nonce`,
        )
    }

    companion object
}

public object FfiConverterTypeHeader: FfiConverterRustBuffer<Header> {
    /**
     * Arguments are evaluated left to right, so each read moves the buffer on to the next field.
     * Reordering them would put values into the wrong fields.
     */
    override fun read(buf: ByteBuffer): Header {
        return Header(
            FfiConverterInt.read(buf),
            FfiConverterTypeBlockHash.read(buf),
            FfiConverterTypeTxMerkleNode.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * The Int and three UInt fields take 4 bytes each, 16 in all. The BlockHash and TxMerkleNode
     * converters add whatever sizes they report.
     */
    override fun allocationSize(value: Header) = (
            FfiConverterInt.allocationSize(value.`version`) +
            FfiConverterTypeBlockHash.allocationSize(value.`prevBlockhash`) +
            FfiConverterTypeTxMerkleNode.allocationSize(value.`merkleRoot`) +
            FfiConverterUInt.allocationSize(value.`time`) +
            FfiConverterUInt.allocationSize(value.`bits`) +
            FfiConverterUInt.allocationSize(value.`nonce`)
    )

    override fun write(value: Header, buf: ByteBuffer) {
            FfiConverterInt.write(value.`version`, buf)
            FfiConverterTypeBlockHash.write(value.`prevBlockhash`, buf)
            FfiConverterTypeTxMerkleNode.write(value.`merkleRoot`, buf)
            FfiConverterUInt.write(value.`time`, buf)
            FfiConverterUInt.write(value.`bits`, buf)
            FfiConverterUInt.write(value.`nonce`, buf)
    }
}
