package org.pelrador

/**
 * The key of an unknown PSBT entry.
 */
data class Key (
    var `typeValue`: UByte,
    var `key`: ByteArray
) {
    companion object
}
