/*
 * Declares an interface with no methods, implemented by HashableOutPoint.
 */
package org.pelrador

public interface HashableOutPointInterface {
    companion object
}
