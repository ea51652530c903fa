/*
 * Holds the fields of a PSBT input as plain Kotlin values. These are optional UTXOs and scripts;
 * maps of signatures, key derivations and hash preimages; taproot keys, signatures and scripts;
 * and maps of proprietary and unknown entries. destroy passes all 21 fields, nullable or not, to
 * Disposable.destroy.
 */
package org.pelrador

/**
 * A PSBT input.
 */
data class Input (
    var `nonWitnessUtxo`: Transaction?,
    var `witnessUtxo`: TxOut?,
    var `partialSigs`: Map<String, ByteArray>,
    var `sighashType`: String?,
    var `redeemScript`: Script?,
    var `witnessScript`: Script?,
    var `bip32Derivation`: Map<String, KeySource>,
    var `finalScriptSig`: Script?,
    var `finalScriptWitness`: List<ByteArray>?,
    var `ripemd160Preimages`: Map<String, ByteArray>,
    var `sha256Preimages`: Map<String, ByteArray>,
    var `hash160Preimages`: Map<String, ByteArray>,
    var `hash256Preimages`: Map<String, ByteArray>,
    var `tapKeySig`: ByteArray?,
    var `tapScriptSigs`: Map<TapScriptSigKey, ByteArray>,
    var `tapScripts`: Map<ControlBlock, TapScriptEntry>,
    var `tapKeyOrigins`: Map<String, TapKeyOrigin>,
    var `tapInternalKey`: String?,
    var `tapMerkleRoot`: String?,
    var `proprietary`: Map<ProprietaryKey, ByteArray>,
    var `unknown`: Map<Key, ByteArray>
) : Disposable {
    /**
     * Fields are passed in declaration order. Any field added to the class must also be listed
     * here, or destroy will not reach it.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`nonWitnessUtxo`,
            this.`witnessUtxo`,
            this.`partialSigs`,
            this.`sighashType`,
            this.`redeemScript`,
            this.`witnessScript`,
            this.`bip32Derivation`,
            this.`finalScriptSig`,
            this.`finalScriptWitness`,
            this.`ripemd160Preimages`,
            this.`sha256Preimages`,
            this.`hash160Preimages`,
            this.`hash256Preimages`,
            this.`tapKeySig`,
            this.`tapScriptSigs`,
            this.`tapScripts`,
            this.`tapKeyOrigins`,
            this.`tapInternalKey`,
            this.`tapMerkleRoot`,
            this.`proprietary`,
            this.`unknown`,
        )
    }

    companion object
}
