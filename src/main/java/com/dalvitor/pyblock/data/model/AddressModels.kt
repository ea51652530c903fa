/*
 * Maps a port number to a pool display name, defaulting to "POOL".
 */
package com.dalvitor.pyblock.data.model

fun poolNameForPort(port: Int): String = when (port) {
    4444 -> "LOTTO (retired)"
    5555 -> "SV2"
    5554 -> "CHIRP"
    23334 -> "DATUM"
    30000 -> "CAROUSEL"
    23124 -> "WAVICLES"
    else -> "POOL"
}
