/*
 * Compares string-keyed map entries by their Long value only, so keys never affect the resulting
 * order.
 */
package com.dalvitor.pyblock.data.mesh

import kotlin.comparisons.compareValues

// Orders entries by their value, ascending.
class MeshCourierTrimOpenedComparator : Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>): Int =
        compareValues(a.value, b.value)
}
