package org.pelrador

/**
 * A keychain of a wallet made before bdk 1.0.
 */
data class PreV1WalletKeychain (
    var `keychain`: KeychainKind,
    var `lastDerivationIndex`: UInt,
    var `checksum`: String
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`keychain`,
            this.`lastDerivationIndex`,
            this.`checksum`,
        )
    }

    companion object
}
