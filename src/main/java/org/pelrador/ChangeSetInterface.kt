/*
 * Declares read accessors for each part of a wallet change set. The descriptors and the network
 * may be null.
 */
package org.pelrador

public interface ChangeSetInterface {
    fun `changeDescriptor`(): Descriptor?

    fun `descriptor`(): Descriptor?

    fun `indexerChangeset`(): IndexerChangeSet

    fun `localchainChangeset`(): LocalChainChangeSet

    fun `lockedOutpointsChangeset`(): Map<HashableOutPoint?, Boolean>

    fun `network`(): Network?

    fun `txGraphChangeset`(): TxGraphChangeSet

    companion object
}
