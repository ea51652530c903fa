package org.pelrador

// Interface to a persistence backend.
interface Persistence {
    fun `initialize`():  ChangeSet;
    /**
     * Returns nothing, so a failed save can only surface as an exception.
     */
    fun `persist`(`changeset`: ChangeSet);
    companion object
}
