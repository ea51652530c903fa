/*
 * Empty interface that Update implements; it declares no members.
 */
package org.pelrador

public interface UpdateInterface {
    companion object
}
