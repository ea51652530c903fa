package com.dalvitor.pyblock.data.mesh

import java.util.Comparator
import kotlin.Pair

// Orders pairs by their first value.
class PairFirstComparator<T> : Comparator<Pair<Int, T>> {
    /**
     * Second values are ignored, so pairs with equal first values compare as equal.
     */
    override fun compare(a: Pair<Int, T>, b: Pair<Int, T>) = compareValues(a.first, b.first)
}
