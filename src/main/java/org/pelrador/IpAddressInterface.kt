/*
 * Marker interface for IpAddress; its only member is an empty companion object.
 */
package org.pelrador

public interface IpAddressInterface {
    companion object
}
