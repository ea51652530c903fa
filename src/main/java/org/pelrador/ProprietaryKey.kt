package org.pelrador

/**
 * The key of a proprietary PSBT entry.
 */
data class ProprietaryKey (
    var `prefix`: ByteArray,
    var `subtype`: UByte,
    var `key`: ByteArray
) {
    companion object
}
