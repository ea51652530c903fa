package com.dalvitor.pyblock.ui.mesh

import com.dalvitor.pyblock.data.store.HideAmounts

/** Formats a sats amount and passes it through the amount mask. */
object MeshWalletText {
    /**
     * %,d groups by the default locale, so 1234567 becomes "1,234,567 sats" before masking.
     */
    fun sats(v: Long): String = HideAmounts.hide(String.format("%,d sats", v))
}
