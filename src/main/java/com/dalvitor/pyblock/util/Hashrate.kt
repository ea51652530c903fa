package com.dalvitor.pyblock.util

import com.dalvitor.pyblock.ui.screens.mining.MiningUnits

/** A hashrate given in TH/s, in its largest fitting unit; an em dash when unknown. */
fun hashrateLabel(th: Double?): String = MiningUnits.th(th)
