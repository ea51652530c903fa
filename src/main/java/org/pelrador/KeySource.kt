package org.pelrador

/**
 * The fingerprint and path a key derives from.
 */
data class KeySource (
    var `fingerprint`: String,
    var `path`: DerivationPath
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`fingerprint`,
            this.`path`,
        )
    }

    companion object
}
