/*
 * Converts an Input record to and from a ByteBuffer by handing each of its 21 fields, one after
 * another, to the converter for that field's type. read rebuilds the record in field order, write
 * emits the fields in that same order, and allocationSize adds up the per-field sizes for that
 * sequence. No length or tag marks where one field ends, so the buffer position after one field is
 * where the next begins. The three methods stay correct only while they list the fields
 * identically.
 */
package org.pelrador

import java.nio.ByteBuffer

object FfiConverterTypeInput: FfiConverterRustBuffer<Input> {
    /**
     * The arguments are positional, so each read must land on the constructor parameter that write
     * took those bytes from. Several fields share a converter: three optional scripts, five
     * string-to-bytes maps and three optional strings. A swap among them still compiles but
     * silently puts data into the wrong field.
     */
    override fun read(buf: ByteBuffer): Input {
        return Input(
            FfiConverterOptionalTypeTransaction.read(buf),
            FfiConverterOptionalTypeTxOut.read(buf),
            FfiConverterMapStringByteArray.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalTypeScript.read(buf),
            FfiConverterOptionalTypeScript.read(buf),
            FfiConverterMapStringTypeKeySource.read(buf),
            FfiConverterOptionalTypeScript.read(buf),
            FfiConverterOptionalSequenceByteArray.read(buf),
            FfiConverterMapStringByteArray.read(buf),
            FfiConverterMapStringByteArray.read(buf),
            FfiConverterMapStringByteArray.read(buf),
            FfiConverterMapStringByteArray.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterMapTypeTapScriptSigKeyByteArray.read(buf),
            FfiConverterMapTypeControlBlockTypeTapScriptEntry.read(buf),
            FfiConverterMapStringTypeTapKeyOrigin.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterMapTypeProprietaryKeyByteArray.read(buf),
            FfiConverterMapTypeKeyByteArray.read(buf),
        )
    }

    /**
     * Sums each field converter's reported size for the same 21 fields that write emits; a field
     * written but left out of this sum would make the total smaller than what write puts into the
     * buffer.
     */
    override fun allocationSize(value: Input): ULong = (
            FfiConverterOptionalTypeTransaction.allocationSize(value.nonWitnessUtxo)
                    + FfiConverterOptionalTypeTxOut.allocationSize(value.witnessUtxo)
                    + FfiConverterMapStringByteArray.allocationSize(value.partialSigs)
                    + FfiConverterOptionalString.allocationSize(value.sighashType)
                    + FfiConverterOptionalTypeScript.allocationSize(value.redeemScript)
                    + FfiConverterOptionalTypeScript.allocationSize(value.witnessScript)
                    + FfiConverterMapStringTypeKeySource.allocationSize(value.bip32Derivation)
                    + FfiConverterOptionalTypeScript.allocationSize(value.finalScriptSig)
                    + FfiConverterOptionalSequenceByteArray.allocationSize(value.finalScriptWitness)
                    + FfiConverterMapStringByteArray.allocationSize(value.ripemd160Preimages)
                    + FfiConverterMapStringByteArray.allocationSize(value.sha256Preimages)
                    + FfiConverterMapStringByteArray.allocationSize(value.hash160Preimages)
                    + FfiConverterMapStringByteArray.allocationSize(value.hash256Preimages)
                    + FfiConverterOptionalByteArray.allocationSize(value.tapKeySig)
                    + FfiConverterMapTypeTapScriptSigKeyByteArray.allocationSize(value.tapScriptSigs)
                    + FfiConverterMapTypeControlBlockTypeTapScriptEntry.allocationSize(value.tapScripts)
                    + FfiConverterMapStringTypeTapKeyOrigin.allocationSize(value.tapKeyOrigins)
                    + FfiConverterOptionalString.allocationSize(value.tapInternalKey)
                    + FfiConverterOptionalString.allocationSize(value.tapMerkleRoot)
                    + FfiConverterMapTypeProprietaryKeyByteArray.allocationSize(value.proprietary)
                    + FfiConverterMapTypeKeyByteArray.allocationSize(value.unknown)
            )

    /**
     * The field order here defines the byte layout that read expects, with nonWitnessUtxo first
     * and unknown last.
     */
    override fun write(value: Input, buf: ByteBuffer) {
        FfiConverterOptionalTypeTransaction.write(value.nonWitnessUtxo, buf)
        FfiConverterOptionalTypeTxOut.write(value.witnessUtxo, buf)
        FfiConverterMapStringByteArray.write(value.partialSigs, buf)
        FfiConverterOptionalString.write(value.sighashType, buf)
        // redeemScript, witnessScript and finalScriptSig (below) use one converter, so only their
        // positions tell them apart in the buffer.
        FfiConverterOptionalTypeScript.write(value.redeemScript, buf)
        FfiConverterOptionalTypeScript.write(value.witnessScript, buf)
        FfiConverterMapStringTypeKeySource.write(value.bip32Derivation, buf)
        FfiConverterOptionalTypeScript.write(value.finalScriptSig, buf)
        FfiConverterOptionalSequenceByteArray.write(value.finalScriptWitness, buf)
        // The four preimage maps share the converter used for partialSigs, and their order here
        // (ripemd160, sha256, hash160, hash256) must match read.
        FfiConverterMapStringByteArray.write(value.ripemd160Preimages, buf)
        FfiConverterMapStringByteArray.write(value.sha256Preimages, buf)
        FfiConverterMapStringByteArray.write(value.hash160Preimages, buf)
        FfiConverterMapStringByteArray.write(value.hash256Preimages, buf)
        FfiConverterOptionalByteArray.write(value.tapKeySig, buf)
        FfiConverterMapTypeTapScriptSigKeyByteArray.write(value.tapScriptSigs, buf)
        FfiConverterMapTypeControlBlockTypeTapScriptEntry.write(value.tapScripts, buf)
        FfiConverterMapStringTypeTapKeyOrigin.write(value.tapKeyOrigins, buf)
        FfiConverterOptionalString.write(value.tapInternalKey, buf)
        FfiConverterOptionalString.write(value.tapMerkleRoot, buf)
        FfiConverterMapTypeProprietaryKeyByteArray.write(value.proprietary, buf)
        FfiConverterMapTypeKeyByteArray.write(value.unknown, buf)
    }
}
