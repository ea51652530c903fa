package com.dalvitor.pyblock.ui.screens.wallet

/**
 * Which fee preset is selected: one of the estimated rates (economy,
 * normal, fast) or a custom rate entered by the user.
 */
internal enum class FeeChoice { ECONOMY, NORMAL, FAST, CUSTOM }
