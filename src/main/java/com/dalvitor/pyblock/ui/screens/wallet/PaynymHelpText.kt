package com.dalvitor.pyblock.ui.screens.wallet

/**
 * Help text: a title, the label of the dismiss button and a list of
 * text pairs.
 */
data class PaynymHelpText(
    val title: String,
    val gotIt: String,
    val points: List<Pair<String, String>>,
)
