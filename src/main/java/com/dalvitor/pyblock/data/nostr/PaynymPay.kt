package com.dalvitor.pyblock.data.nostr

import com.dalvitor.pyblock.data.chain.ChainTags

/**
 * PayNym as a chat peer: the **pure decisions** linking a payment code to a chat peer, so a payment behaves
 * the same wherever it starts and the rules can be tested without a UI or a relay.
 */
object PaynymPay {

    /** Where a payment to a PayNym should go. */
    sealed class Route {
        /** A contact already linked to this payment code — pay INTO that chat. */
        data class Chat(val peer: String) : Route()
        /** No linked contact. The caller falls back to a DIRECT on-chain payment. */
        object NotAContact : Route()
    }

    /** THE rule: a contact already linked to this PayNym's payment code is reachable → pay into that chat;
     *  otherwise direct payment. @param peerForCode the chat peer linked to a payment code, or null. */
    fun route(
        code: String,
        contactPeer: String?,  // the known contact's peer, if any
        peerForCode: (String) -> String?,
    ): Route {
        // A known contact peer wins; only without one is the code looked up.
        val peer = contactPeer ?: runCatching { peerForCode(code.trim()) }.getOrNull()
        // Only a null peer routes direct. An empty or blank peer string still becomes a Chat.
        return if (peer != null) Route.Chat(peer) else Route.NotAContact
    }

    /**
     * Invert the peer → payment-code map to find the contact linked to a PayNym code — the one peer whose
     * code matches, or `null`. Only an unambiguous single match routes: a code seen on two contacts is
     * ambiguous, so the payment goes DIRECT.
     */
    fun peerForCode(code: String, payCodes: Map<String, String>): String? {
        // The match is exact and case-sensitive. route() trims the code before calling the lookup,
        // but the map values are compared as stored.
        val peers = payCodes.filterValues { it == code }.keys
        // Returns null for no match and for several matches. For example, {"a" to "PM1", "b" to
        // "PM1"} with code "PM1" gives null, so the payment goes direct.
        return peers.singleOrNull()
    }

    /** Outbound introduction carrying the sender's own payment code. */
    fun helloMarker(myCode: String) = ChainTags.helloWrite("btc", myCode)

    /**
     * Marker sent after a chat transaction, binding the txid and amount to a stable `from` (my own code).
     */
    fun receiptMarker(txid: String, sats: Long, myCode: String) =
        ChainTags.receiptWrite("btc", txid, sats, myCode)

    /**
     * The single decision point called right after a payment broadcasts. Introduce ("hello") a PayNym once per
     * peer, and — when [receipt] is on — stamp the slice. [introduced]/[markIntroduced] track which peers were
     * told, so a second payment never re-sends the hello. A missing [myCode], or one not starting with "PM",
     * sends nothing. [shareInChat] off sends nothing at all.
     */
    fun afterPaid(
        peer: String,                // the chat this send addresses
        txid: String,
        sats: Long,
        myCode: String?,             // the user's payment code; null ⇒ nothing sent this time
        receipt: Boolean,
        shareInChat: Boolean,
        introduced: (String) -> Boolean,
        markIntroduced: (String) -> Unit,
        dm: (String, String) -> Unit,
    ) {
        if (!shareInChat) return
        // A code not starting with "PM" is treated like a missing one. No hello is sent and the
        // peer is not marked, so the next payment tries again.
        val code = myCode?.takeIf { it.startsWith("PM") } ?: return
        // The hello goes first and the peer is marked only after dm returns. If dm throws, the
        // peer stays unmarked and the receipt is skipped.
        if (!introduced(peer)) { dm(peer, helloMarker(code)); markIntroduced(peer) }
        if (receipt) dm(peer, receiptMarker(txid, sats, code))
    }

    /**
     * Read a `pyblock:paid` slice and return the sender's payment code if it is a `btc` block-tag whose single
     * `from` is a BIP47 code (PM…), else null.
     */
    fun receiptSender(text: String): String? {
        val t = text.trim()
        // The prefix check is case-sensitive and runs after trimming surrounding whitespace.
        if (!t.startsWith("pyblock:paid?")) return null
        val tags = ChainTags.query(t.removePrefix("pyblock:paid?"))
        if (ChainTags.tagOf(tags) != "btc") return null   // designated block-tag only
        // Exactly one `from` tag is required. A slice with none or with two is rejected.
        val from = tags.filter { it.first == "from" }.map { it.second }.singleOrNull() ?: return null
        return from.takeIf { it.startsWith("PM") }   // must be a BIP47 payment code the recipient can send TO
    }
}
