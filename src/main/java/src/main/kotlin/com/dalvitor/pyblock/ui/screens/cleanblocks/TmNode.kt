package com.dalvitor.pyblock.ui.screens.cleanblocks

/** Mutable treemap layout node; [a] is filled in during layout. */
private class TmNode(val v: Double, val dirty: Boolean) {
    /**
     * Stays 0.0 until layout assigns it.
     */
    var a: Double = 0.0
}

/**
 * Squarified treemap of [txs] (value, dirty) over a [w]×[h] rectangle: tiles largest first, each
 * row grown while it keeps its tiles closer to square. Values of zero or less get no tile.
 */
internal fun treemap(txs: List<Pair<Double, Boolean>>, w: Float, h: Float): List<TmCell> {
    val nodes = txs.filter { it.first > 0 }.map { TmNode(it.first, it.second) }.sortedByDescending { it.v }
    val total = nodes.sumOf { it.v }
    if (total <= 0 || w <= 0 || h <= 0) return emptyList()
    nodes.forEach { it.a = it.v * w * h / total }
    // The worst aspect ratio of a row of area [sum] laid along a side of [side].
    fun worst(from: Int, to: Int, sum: Double, side: Double): Double = (from until to).maxOf { k ->
        val a = nodes[k].a
        maxOf(side * side * a / (sum * sum), sum * sum / (side * side * a))
    }
    val cells = ArrayList<TmCell>(nodes.size)
    var x = 0.0; var y = 0.0; var rw = w.toDouble(); var rh = h.toDouble()
    var i = 0
    while (i < nodes.size) {
        val side = minOf(rw, rh)
        var j = i; var sum = 0.0; var best = Double.MAX_VALUE
        while (j < nodes.size) {
            val s = sum + nodes[j].a
            val r = worst(i, j + 1, s, side)
            if (j > i && r > best) break
            best = r; sum = s; j++
        }
        if (rw >= rh) {
            // A column along the left edge.
            val cw = sum / rh
            var yy = y
            for (k in i until j) { val ch = nodes[k].a / cw; cells += TmCell(x.toFloat(), yy.toFloat(), cw.toFloat(), ch.toFloat(), nodes[k].dirty); yy += ch }
            x += cw; rw -= cw
        } else {
            // A row along the top edge.
            val ch = sum / rw
            var xx = x
            for (k in i until j) { val cw = nodes[k].a / ch; cells += TmCell(xx.toFloat(), y.toFloat(), cw.toFloat(), ch.toFloat(), nodes[k].dirty); xx += cw }
            y += ch; rh -= ch
        }
        i = j
    }
    return cells
}
