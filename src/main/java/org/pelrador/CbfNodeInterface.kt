package org.pelrador

public interface CbfNodeInterface {
    /**
     * Runs the node on this thread until its client shuts it down.
     */
    fun `run`()

    companion object
}
