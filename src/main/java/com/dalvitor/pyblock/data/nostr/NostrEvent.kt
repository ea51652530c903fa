package com.dalvitor.pyblock.data.nostr

import kotlinx.serialization.Serializable

/**
 * A signed nostr event (NIP-01) with its wire field names. [id] is the SHA-256 of the event's
 * canonical serialization ([Nostr.serializeForId]) and [sig] the BIP-340 signature of that id by
 * [pubkey]; [Nostr.verify] checks both. [GiftWrap.eventJson] and [GiftWrap.parseEvent] carry it
 * to and from JSON.
 */
@Serializable
data class NostrEvent(
    val id: String,
    val pubkey: String,
    val created_at: Long,
    val kind: Int,
    val tags: List<List<String>>,
    val content: String,
    val sig: String,
)
