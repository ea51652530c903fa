package com.dalvitor.pyblock.ui.screens.address

import com.dalvitor.pyblock.data.model.Utxo

/** Newest first: orders UTXOs by height, descending. */
private class UtxoHeightDescending : Comparator<Utxo> {
    /**
     * Arguments are swapped so higher heights sort first.
     */
    override fun compare(a: Utxo, b: Utxo): Int =
        compareValues(b.height, a.height)
}
