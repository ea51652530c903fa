/*
 * Marker interface for Policy; its only member is an empty companion object.
 */
package org.pelrador

public interface PolicyInterface {
    companion object
}
