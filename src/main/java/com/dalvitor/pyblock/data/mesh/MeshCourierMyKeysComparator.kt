/*
 * Passing b before a reverses compareValues, so prekeys with larger created values sort earlier.
 */
package com.dalvitor.pyblock.data.mesh

import kotlin.comparisons.compareValues

// Orders own prekeys newest first.
class MeshCourierMyKeysComparator : Comparator<MeshCourier.OwnPrekey> {
    override fun compare(a: MeshCourier.OwnPrekey, b: MeshCourier.OwnPrekey): Int =
        compareValues(b.created, a.created)
}
