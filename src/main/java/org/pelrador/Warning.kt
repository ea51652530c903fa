/*
 * Sealed set of node warnings: cases without data are singleton objects compared by identity,
 * while TransactionRejected and UnexpectedSyncError carry strings, reason being nullable.
 */
package org.pelrador

/**
 * Warnings of the compact block filter node.
 */
sealed class Warning {
    object NeedConnections : Warning()
    object PeerTimedOut : Warning()
    object CouldNotConnect : Warning()
    object NoCompactFilters : Warning()
    object PotentialStaleTip : Warning()
    object UnsolicitedMessage : Warning()
    data class TransactionRejected(
        val `wtxid`: String,
        val `reason`: String?
    ) : Warning()
    object EvaluatingFork : Warning()
    data class UnexpectedSyncError(
        val `warning`: String
    ) : Warning()
    object RequestFailed : Warning()

    companion object
}

