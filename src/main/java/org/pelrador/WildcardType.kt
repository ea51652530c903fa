package org.pelrador

/**
 * The wildcard of a descriptor key.
 */
enum class WildcardType {
    UNHARDENED,
    HARDENED;

    companion object
}
