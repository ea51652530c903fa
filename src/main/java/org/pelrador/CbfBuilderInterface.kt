package org.pelrador

public interface CbfBuilderInterface {
    /**
     * Where the node keeps its headers.
     */
    fun `dataDir`(`dataDir`: String): CbfBuilder

    /**
     * Whether to sync from the wallet tip or recover from a checkpoint.
     */
    fun `scanType`(`scanType`: ScanType): CbfBuilder

    /**
     * A node and its client, watching [wallet]'s scripts.
     */
    fun `build`(`wallet`: Wallet): CbfComponents

    companion object
}
