/*
 * Marker interface for Persister; its only member is an empty companion object.
 */
package org.pelrador

public interface PersisterInterface {
    companion object
}
