package com.dalvitor.pyblock.data.nostr

/**
 * PayJoin / BIP78 session lifecycle.
 *
 *   IDLE ──(send request)──▶ REQUESTED ──(got original PSBT)──▶ ORIGINAL
 *     ──(we ADDED our input)──▶ ADDRESSED ──(got receiver proposal)──▶ PROPOSAL
 *       ──(broadcast)──▶ BROADCAST
 *   any non-terminal ──(abort)──▶ ABORTED
 */
sealed class PayJoinState {
    /**
     * Starting state, before any request is sent.
     */
    object Idle : PayJoinState()

    /** Request sent to the payer. Awaiting the original PSBT. */
    object Requested : PayJoinState()

    /** Received the original PSBT. */
    object Original : PayJoinState()

    /** We contributed an input and pushed the modified PSBT. Awaiting proposal. */
    object Addressed : PayJoinState()

    /** Got the receiver's proposal. Broadcast next. */
    object Proposal : PayJoinState()

    /** Broadcast done; carries the transaction id. */
    data class Broadcast(val txid: String) : PayJoinState()

    /** Aborted, with the reason. */
    data class Aborted(val reason: String) : PayJoinState()

    /**
     * Only Broadcast and Aborted end a session; Idle and every middle state can still advance or
     * be aborted.
     */
    val isTerminal: Boolean get() = this is Broadcast || this is Aborted
}
