/*
 * Declares an empty interface, with only a companion object, that FullScanRequest implements.
 */
package org.pelrador

public interface FullScanRequestInterface {
    companion object
}
