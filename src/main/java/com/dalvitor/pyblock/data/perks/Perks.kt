package com.dalvitor.pyblock.data.perks

import java.net.URLEncoder

/**
 * Subscriber perk helpers: tier ranks, handle identifiers and client-side handle validation
 * for instant UI feedback.
 */
object Perks {

    /** Subscriber badge rank by tier: whale=2, pro=1, anything else 0. */
    fun rank(tier: String?): Int = when (tier) {
        "whale" -> 2
        "pro" -> 1
        else -> 0
    }

    /** Domain of the app's own NIP-05 @handles. */
    const val HANDLE_DOMAIN = "me.perkhost.example"

    /** Older domains still recognised as ours so existing handles keep rendering. */
    val LEGACY_HANDLE_DOMAINS = listOf("perkhost.example")

    /**
     * Always builds under HANDLE_DOMAIN, never a legacy domain.
     */
    fun nip05(name: String) = "$name@$HANDLE_DOMAIN"

    fun displayHandle(name: String) = "@$name"

    /**
     * Human display for a NIP-05 / identifier: our identifiers collapse to "@handle";
     * anything else passes through unchanged.
     */
    fun displayIdentifier(nip05: String): String {
        // Our identifiers come back lowercased. Foreign ones keep their original case.
        val handle = ourHandleName(nip05)
        return if (handle != null) displayHandle(handle) else nip05
    }

    /** The .well-known nostr.json URLs to probe for a name, in order. */
    fun nip05Urls(name: String): List<String> {
        // Form encoding keeps the name a single query value; a space becomes "+".
        val enc = URLEncoder.encode(name, "UTF-8")
        // Order matters: pubkey() stops at the first endpoint that returns a 2xx.
        return listOf("https://me.perkhost.example", "https://perkhost.example:8443")
            .map { "$it/.well-known/nostr.json?name=$enc" }
    }

    /** Reasons a handle name is rejected. */
    enum class HandleProblem { TIER, CHARS, TOO_LONG, SHORT_WHALE_ONLY }

    /** Client-side handle validation. Null = valid. */
    fun handleProblem(name: String, tier: String?): HandleProblem? {
        // Tier is checked first, so a locked tier reports TIER even for a malformed name.
        if (!TierGate.HANDLE.unlocked(tier)) return HandleProblem.TIER
        // An empty name counts as CHARS.
        if (name.isEmpty() || !name.all { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' })
            return HandleProblem.CHARS
        if (name.length > 20) return HandleProblem.TOO_LONG
        // Names of 1–3 characters need SHORT_HANDLE, e.g. "abc".
        if (name.length < 4 && !TierGate.SHORT_HANDLE.unlocked(tier)) return HandleProblem.SHORT_WHALE_ONLY
        return null
    }

    /** Whether [name] passes [handleProblem] for [tier]. */
    fun handleOk(name: String, tier: String?): Boolean = handleProblem(name, tier) == null

    /** Name part of our identifiers: "x@" + [HANDLE_DOMAIN] (or a legacy domain) → "x", else null. */
    fun ourHandleName(nip05: String): String? {
        // Needs exactly one "@". The domain match ignores case, and the name keeps the same
        // 20-character limit as handleProblem.
        val parts = nip05.lowercase().split("@")
        return if (parts.size == 2 &&
            (parts[1] == HANDLE_DOMAIN || parts[1] in LEGACY_HANDLE_DOMAINS) &&
            parts[0].isNotEmpty() && parts[0].length <= 20
        ) parts[0] else null
    }
}
