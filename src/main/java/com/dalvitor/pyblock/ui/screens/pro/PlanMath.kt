package com.dalvitor.pyblock.ui.screens.pro

/** Annual savings vs 12× the monthly price, as a whole-number percent. */
object PlanMath {
    fun annualSavingPercent(monthly: Int?, annual: Int?): Int? {
        if (monthly == null || annual == null || monthly <= 0 || annual <= 0) return null
        // Long keeps the ×12 and ×100 from overflowing Int.
        val full = monthly * 12L
        if (annual >= full) return null
        // E.g. 1000 monthly, 10000 annual: 2000×100/12000 = 16 (truncated).
        val pct = ((full - annual) * 100 / full).toInt()
        return pct.takeIf { it > 0 }
    }
}
