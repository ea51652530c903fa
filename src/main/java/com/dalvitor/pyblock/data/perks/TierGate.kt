package com.dalvitor.pyblock.data.perks

/**
 * Tier-gated perks. Each gate opens at [minRank] (1 = pro, 2 = whale); these
 * booleans decide which locks the UI renders.
 */
enum class TierGate(val minRank: Int, val key: String, val server: Boolean = false) {

    // ── Pro ──────────────────────────────────────────────────────────────
    LONG_CHARTS(1, "charts"),       // 7d/30d charts
    /**
     * Only this entry is built with server = true; every other gate takes the default false.
     */
    HANDLE(1, "handle"),            // custom @handle
    NAME_COLOR(1, "name_color"),    // name colour
    STICKERS_PRO(1, "stickers_pro"),// extended sticker set
    VOICE_LONG(1, "voice"),         // 5-min voice @48k (free: 2 min @32k)

    // ── Whale ────────────────────────────────────────────────────────────
    THEMES(2, "themes"),            // premium themes
    ACADEMY(2, "academy"),          // whale lessons
    LOUNGE(2, "lounge"),            // whale lounge
    STICKERS_WHALE(2, "stickers_whale"), // whale stickers
    SHORT_HANDLE(2, "short_handle"),// short handles
    SKINS(2, "skins"),              // rig skins
    RIG_WATCH(2, "rig_watch", true);// server-enforced

    /** The tier that introduces this perk. */
    val minTier: String get() = if (minRank >= 2) "whale" else "pro"

    /** True if [tier] grants this gate. */
    fun unlocked(tier: String?): Boolean = Perks.rank(tier) >= minRank

    companion object {
        /**
         * Matches on minTier, so only "pro" or "whale" return gates; any other string gives an
         * empty list.
         */
        fun addedBy(tier: String): List<TierGate> = entries.filter { it.minTier == tier }
    }
}
