/*
 * Orders map entries by their Journey value's receiptAt, ascending, using compareValues.
 */
package com.dalvitor.pyblock.data.mesh

class ReceiptAtComparator<T> : Comparator<Map.Entry<T, MeshTxRelay.Journey>> {
    override fun compare(a: Map.Entry<T, MeshTxRelay.Journey>, b: Map.Entry<T, MeshTxRelay.Journey>): Int =
        compareValues(a.value.receiptAt, b.value.receiptAt)
}
