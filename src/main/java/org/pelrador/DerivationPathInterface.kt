/*
 * Declares no methods, only an empty companion object.
 */
package org.pelrador

public interface DerivationPathInterface {
    companion object
}
