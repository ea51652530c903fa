/*
 * Declares no members; its empty companion object can still take extension functions.
 */
package org.pelrador

public interface TapTreeInterface {
    companion object
}
