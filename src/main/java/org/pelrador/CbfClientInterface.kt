package org.pelrador

public interface CbfClientInterface {
    /**
     * Announces [transaction] to the connected peers.
     */
    @Throws(CbfException::class)
    suspend fun `broadcast`(`transaction`: Transaction): Wtxid

    /**
     * The next progress message of the node.
     */
    @Throws(CbfException::class)
    suspend fun `nextInfo`(): Info

    /**
     * The next warning of the node.
     */
    @Throws(CbfException::class)
    suspend fun `nextWarning`(): Warning

    /**
     * Stops the node.
     */
    @Throws(CbfException::class)
    fun `shutdown`()

    /**
     * Waits for the node to reach the tip and returns what it found for the wallet.
     */
    @Throws(CbfException::class)
    suspend fun `update`(): Update

    companion object
}
