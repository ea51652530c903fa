/*
 * Declares an empty interface, with only a companion object, that FullScanRequestBuilder
 * implements.
 */
package org.pelrador

public interface FullScanRequestBuilderInterface {
    companion object
}
