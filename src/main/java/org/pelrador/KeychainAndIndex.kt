package org.pelrador

/**
 * A keychain and a derivation index in it.
 */
data class KeychainAndIndex (
    var `keychain`: KeychainKind,
    var `index`: UInt
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`keychain`,
            this.`index`,
        )
    }

    companion object
}
