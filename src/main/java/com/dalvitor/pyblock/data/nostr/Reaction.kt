package com.dalvitor.pyblock.data.nostr

/** One reaction on a message: its emoji, how many reacted with it, and whether we did. */
data class Reaction(val emoji: String, val count: Int, val mine: Boolean)

/** The reactions on message [id], most given first, from the state's reaction map. */
fun reactionSummary(state: NostrUiState, id: String, myPubkey: String): List<Reaction> =
    state.reactions[id].orEmpty()
        .filterValues { it.isNotEmpty() }
        .map { (emoji, who) -> Reaction(emoji, who.size, myPubkey in who) }
        .sortedWith(compareByDescending<Reaction> { it.count }.thenBy { it.emoji })
