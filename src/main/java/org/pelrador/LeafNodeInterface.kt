/*
 * Marker interface for LeafNode; its only member is an empty companion object.
 */
package org.pelrador

public interface LeafNodeInterface {
    companion object
}
