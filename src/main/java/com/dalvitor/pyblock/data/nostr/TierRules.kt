package com.dalvitor.pyblock.data.nostr

/**
 * A member shows only its OWN entitlement tier — never any other pubkey's.
 */
object TierRules {
    /**
     * Null for every other pubkey, even when their tier is known.
     */
    fun shown(isSelf: Boolean, ownEntitlementTier: String?): String? =
        if (isSelf) ownEntitlementTier else null
}
