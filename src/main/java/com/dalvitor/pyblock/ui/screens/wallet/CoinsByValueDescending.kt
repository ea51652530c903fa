/*
 * Orders UtxoInfo by valueSats, largest first: arguments are swapped into compareValues, so 900
 * sats precedes 500.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import com.dalvitor.pyblock.data.wallet.UtxoInfo
import java.util.Comparator
import kotlin.comparisons.compareValues

class CoinsByValueDescending : Comparator<UtxoInfo> {
    override fun compare(o: UtxoInfo, o1: UtxoInfo): Int {
        return compareValues(o1.valueSats, o.valueSats)
    }
}
