/*
 * Lists two transaction ordering choices, SHUFFLE and UNTOUCHED, with an empty companion object.
 */
package org.pelrador

enum class TxOrdering {
    
    SHUFFLE,
    UNTOUCHED;
    companion object
}
