/*
 * Holds the header fields and counts of a block and converts them to and from a native buffer.
 * read, allocationSize and write walk the thirteen fields in one fixed order, from id through
 * difficulty, and each field uses the converter for its type. Adding or moving a field means
 * editing all three methods and the constructor together. Block hash fields are written as object
 * handles rather than raw bytes.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A block as an Esplora server describes it.
 */
data class Block (
    var `id`: BlockHash,
    var `height`: UInt,
    var `version`: Int,
    var `timestamp`: ULong,
    var `txCount`: ULong,
    var `size`: ULong,
    var `weight`: ULong,
    var `merkleRoot`: TxMerkleNode,
    var `previousblockhash`: BlockHash?,
    var `mediantime`: ULong,
    var `nonce`: UInt,
    var `bits`: UInt,
    var `difficulty`: Double
) : Disposable {
    /**
     * Hands all thirteen fields, including the plain numbers and the possibly null previous hash,
     * to Disposable.destroy.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`id`,
            this.`height`,
            this.`version`,
            this.`timestamp`,
            this.`txCount`,
            this.`size`,
            this.`weight`,
            this.`merkleRoot`,
            this.`previousblockhash`,
            this.`mediantime`,
            this.`nonce`,
            this.`bits`,
            this.`difficulty`,
        )
    }

    companion object
}

public object FfiConverterTypeBlock: FfiConverterRustBuffer<Block> {
    override fun read(buf: ByteBuffer): Block {
        // The arguments are positional, so each read must sit in the slot of the matching
        // constructor parameter; height reads an unsigned int, while version reads a signed one.
        return Block(
            FfiConverterTypeBlockHash.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterTypeTxMerkleNode.read(buf),
            FfiConverterOptionalTypeBlockHash.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterDouble.read(buf),
        )
    }

    /**
     * The total is the sum of each field's own size, and the id contributes 8, the width of the
     * handle that write puts in its place.
     */
    override fun allocationSize(value: Block) = (
            FfiConverterTypeBlockHash.allocationSize(value.`id`) +
            FfiConverterUInt.allocationSize(value.`height`) +
            FfiConverterInt.allocationSize(value.`version`) +
            FfiConverterULong.allocationSize(value.`timestamp`) +
            FfiConverterULong.allocationSize(value.`txCount`) +
            FfiConverterULong.allocationSize(value.`size`) +
            FfiConverterULong.allocationSize(value.`weight`) +
            FfiConverterTypeTxMerkleNode.allocationSize(value.`merkleRoot`) +
            FfiConverterOptionalTypeBlockHash.allocationSize(value.`previousblockhash`) +
            FfiConverterULong.allocationSize(value.`mediantime`) +
            FfiConverterUInt.allocationSize(value.`nonce`) +
            FfiConverterUInt.allocationSize(value.`bits`) +
            FfiConverterDouble.allocationSize(value.`difficulty`)
    )

    override fun write(value: Block, buf: ByteBuffer) {
            FfiConverterTypeBlockHash.write(value.`id`, buf)
            FfiConverterUInt.write(value.`height`, buf)
            FfiConverterInt.write(value.`version`, buf)
            FfiConverterULong.write(value.`timestamp`, buf)
            FfiConverterULong.write(value.`txCount`, buf)
            FfiConverterULong.write(value.`size`, buf)
            FfiConverterULong.write(value.`weight`, buf)
            FfiConverterTypeTxMerkleNode.write(value.`merkleRoot`, buf)
            // The previous hash may be null, so it goes through the optional converter rather than
            // the plain block hash one.
            FfiConverterOptionalTypeBlockHash.write(value.`previousblockhash`, buf)
            FfiConverterULong.write(value.`mediantime`, buf)
            FfiConverterUInt.write(value.`nonce`, buf)
            FfiConverterUInt.write(value.`bits`, buf)
            FfiConverterDouble.write(value.`difficulty`, buf)
    }
}
