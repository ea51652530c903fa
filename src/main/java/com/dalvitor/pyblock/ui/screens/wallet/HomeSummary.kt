package com.dalvitor.pyblock.ui.screens.wallet

/** Amounts and coin count summarised for the wallet home view. */
internal data class HomeSummary(
    val incomingPending: Long = 0,
    val sendingOut: Long = 0,
    val changeBack: Long = 0,
    val coinCount: Int? = null,
    val maturing: Long = 0,
)
