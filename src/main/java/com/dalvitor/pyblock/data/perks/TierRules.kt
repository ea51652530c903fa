package com.dalvitor.pyblock.data.perks

import com.dalvitor.pyblock.data.chat.StickerTier
import com.dalvitor.pyblock.data.model.HistoryRange

/**
 * Pure tier rules — no Context, no Compose, no Android APIs.
 */
object TierRules {

    /** @handle length bounds. */
    const val HANDLE_MIN = 4
    const val HANDLE_MAX = 20

    /* ── Voice ────────────────────────────────────────────────────────── */
    const val VOICE_SECONDS_FREE = 120   // 2 min @ 32 kbps
    const val VOICE_SECONDS_PAID = 300   // 5 min @ 48 kbps (Pro+)
    /**
     * Duration and bitrate share the VOICE_LONG gate, so they always switch together: 120 s at 32
     * kbps is about 480,000 bytes, and 300 s at 48 kbps is about 1,800,000 bytes.
     */
    fun voiceSeconds(tier: String?) =
        if (TierGate.VOICE_LONG.unlocked(tier)) VOICE_SECONDS_PAID else VOICE_SECONDS_FREE
    fun voiceBitrate(tier: String?) =
        if (TierGate.VOICE_LONG.unlocked(tier)) 48_000 else 32_000

    /* ── Themes ───────────────────────────────────────────────────────── */
    fun themeAvailable(free: Boolean, tier: String?) =
        free || TierGate.THEMES.unlocked(tier)

    // ── Sticker send policy per sticker tier.
    fun stickerSendable(sticker: StickerTier, tier: String?): Boolean = when (sticker) {
        // Basic stickers are sendable at every tier, including a null tier.
        StickerTier.BASIC -> true
        // PRO and WHALE stickers have separate gates. A rank of 2 passes both, because unlocked
        // tests rank >= minRank.
        StickerTier.PRO -> TierGate.STICKERS_PRO.unlocked(tier)
        StickerTier.WHALE -> TierGate.STICKERS_WHALE.unlocked(tier)
    }

    /* ── History charts ───────────────────────────────────────────────── */
    fun chartLocked(range: HistoryRange, tier: String?) =
        (range == HistoryRange.D7 || range == HistoryRange.D30) &&
            !TierGate.LONG_CHARTS.unlocked(tier)

    /* ── Perks available at the add-on tiers ──────────────────────────── */
    fun lessonLocked(premium: Boolean, tier: String?) = premium && !TierGate.ACADEMY.unlocked(tier)
    fun loungeOpen(tier: String?) = TierGate.LOUNGE.unlocked(tier)
    fun nameColorUnlocked(tier: String?) = TierGate.NAME_COLOR.unlocked(tier)

    // Owned skins unlock regardless of tier.
    fun skinsUnlocked(tier: String?, ownsSkins: Boolean): Boolean =
        ownsSkins || TierGate.SKINS.unlocked(tier)

    // ── Bundle trial ────────────────────────────────────────────────────────
    /** Entry tier of a trial: Pro and above, or a whale recommendation, start on Whale; otherwise Pro. */
    fun initialTier(recommend: String, current: String?): String =
        if (Perks.rank(current) >= 1) "whale"
        else if (recommend == "whale") "whale"
        else "pro"

}
