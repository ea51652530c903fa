package com.dalvitor.pyblock.data.mesh

/** Groups integers by their own value. */
internal class RefreshStatusGrouping(private val source: Iterable<Int>) : Grouping<Int, Int> {
    override fun sourceIterator(): Iterator<Int> =
        source.iterator()

    /**
     * Each element is its own key, so each group holds copies of one value only.
     */
    override fun keyOf(element: Int): Int =
        element.toInt()
}
