package com.dalvitor.pyblock.ui.screens.pro

import com.dalvitor.pyblock.data.perks.TierGate

/**
 * What locked content triggered the paywall. [recommend] is the plan to pre-select: the gate's
 * minimum tier, or Pro when there is no gate or it names none.
 */
data class PaywallContext(
    val gate: TierGate? = null,
    val recommend: String = gate?.minTier ?: "pro",
) {
    companion object {
        /**
         * No gate, so recommend falls back to "pro".
         */
        val membership = PaywallContext()
        /** Membership page with the whale plan pre-selected. */
        val membershipWhale = PaywallContext(recommend = "whale")
        /**
         * Pre-selects the gate's minTier, or "pro" when it names none.
         */
        fun gate(g: TierGate) = PaywallContext(gate = g)
    }
}
