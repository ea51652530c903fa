/*
 * Holds one output's scripts, key derivations, taproot data and proprietary or unknown entries as
 * mutable fields, and releases them together through Disposable.
 */
package org.pelrador

data class Output (
    var redeemScript: Script?, 
    var witnessScript: Script?, 
    var bip32Derivation: Map<String, KeySource>, 
    var tapInternalKey: String?, 
    var tapTree: TapTree?, 
    var tapKeyOrigins: Map<String, TapKeyOrigin>, 
    var proprietary: Map<ProprietaryKey, ByteArray>, 
    var unknown: Map<Key, ByteArray>
) : Disposable {

    companion object {}

    /**
     * Passes all eight fields, nullable ones included, to Disposable.destroy in one call.
     */
    override fun destroy() {
        Disposable.destroy(
            this.redeemScript, 
            this.witnessScript, 
            this.bip32Derivation, 
            this.tapInternalKey, 
            this.tapTree, 
            this.tapKeyOrigins, 
            this.proprietary, 
            this.unknown
        )
    }
}
