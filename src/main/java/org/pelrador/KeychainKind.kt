package org.pelrador

/**
 * The keychain of an address: receiving (external) or change (internal).
 */
enum class KeychainKind {
    EXTERNAL,
    INTERNAL;

    companion object
}
