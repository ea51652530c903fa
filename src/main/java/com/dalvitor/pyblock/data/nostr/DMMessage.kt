package com.dalvitor.pyblock.data.nostr

data class DMMessage(
    val id: String,
    val peer: String,
    val mine: Boolean,
    val text: String,
    val createdAt: Long,
    val expiresAt: Long? = null,
    val editedAt: Long? = null,
    // The author's writing time, used only to order messages with the same createdAt.
    val writtenAt: Long? = null,
    // The id of the message this one replies to.
    val replyTo: String? = null,
    // Local delivery state of an outgoing message.
    val delivery: Delivery? = null,
) {
    // Writing time when known, otherwise createdAt.
    val rawAt: Long get() = writtenAt ?: createdAt

    /**
     * Ties on createdAt fall back to rawAt. For example, two messages at createdAt 100 with
     * writtenAt 5 and 7 order 5 first. Without writtenAt they stay tied.
     */
    companion object {
        // createdAt, then rawAt.
        val ORDER: Comparator<DMMessage> = compareBy({ it.createdAt }, { it.rawAt })
    }
}
