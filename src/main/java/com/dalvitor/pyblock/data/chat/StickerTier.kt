package com.dalvitor.pyblock.data.chat

import com.dalvitor.pyblock.data.perks.TierRules

/**
 * Sticker pack tiers — sending gating lives in TierRules, kept thin here
 * for call-site ergonomics.
 */
enum class StickerTier {
    BASIC, PRO, WHALE;

    /**
     * Delegates to TierRules so the gating rules live in one place.
     */
    fun sendableBy(tier: String): Boolean = TierRules.stickerSendable(this, tier)
}
