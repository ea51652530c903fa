package com.dalvitor.pyblock.data.nostr

import com.dalvitor.pyblock.data.chain.ChainTags

/**
 * Single immutable snapshot of the chat surface, so each state update is one
 * atomic swap and readers always see a self-consistent state.
 */
data class NostrUiState(
    val messages: List<NostrEvent> = emptyList(),
    val whaleMessages: List<NostrEvent> = emptyList(),
    val connected: Boolean = false,
    val profiles: Map<String, String> = emptyMap(),
    val fsStandingDown: Boolean = false,
    val peerAddresses: Map<String, String> = emptyMap(),
    val peerPaynyms: Map<String, String> = emptyMap(),
    val peerPayPaynyms: Map<String, String> = emptyMap(),
    val peerPayStates: Map<String, ChainTags.ProfileState> = emptyMap(),
    val peerColors: Map<String, String> = emptyMap(),
    val verifiedHandles: Map<String, String> = emptyMap(),
    val lastRejection: String? = null,
    val readUpTo: Map<String, Long> = emptyMap(),
    val myReadUpTo: Map<String, Long> = emptyMap(),
    val conversations: Map<String, List<DMMessage>> = emptyMap(),
    val blockedUsers: Set<String> = emptySet(),
    val reportedIds: Set<String> = emptySet(),
    // Message id -> emoji -> reactors.
    val reactions: Map<String, Map<String, Set<String>>> = emptyMap(),
    val sendStatus: Map<String, SendStatus> = emptyMap(),
    val edited: Set<String> = emptySet(),
    val loadingEarlier: Boolean = false,
    val reachedStart: Boolean = false,
    val powWorking: Boolean = false,
    val moderatedIds: Map<String, Set<String>> = emptyMap(),
)

/**
 * Unread DMs for the tab badge: messages from unblocked peers newer than how far we read their
 * thread, leaving out control lines.
 */
fun unreadDmCount(state: NostrUiState): Int = state.conversations.entries.sumOf { (peer, list) ->
    if (peer in state.blockedUsers) 0
    else {
        val read = state.myReadUpTo[peer] ?: 0L
        list.count { !it.mine && it.createdAt > read && !ChatControl.isControl(it.text) && !DmFsReset.isAnyLine(it.text) }
    }
}
