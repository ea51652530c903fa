package com.dalvitor.pyblock.data.chat

/**
 * One drawable path: op codes ([MOVE], [LINE], [QUAD], [CUBIC], [CLOSE]) plus their points
 * as a flat `DoubleArray` of x/y pairs, in op order.
 */
class SPath(
    val ops: ByteArray,
    val pts: DoubleArray,
) {
    /**
     * Canonical SVG-ish string of this path's ops/points (M/L/Q/C/Z).
     */
    override fun toString(): String {
        val sb = StringBuilder()
        // Shared cursor into pts that n() advances, so ops must be walked in order and each op
        // must own exactly its 2, 4 or 6 values.
        var i = 0
        // Formats the next `count` coordinates, whole numbers without a fraction.
        fun n(count: Int): String {
            val s = (0 until count).joinToString(",") {
                // Whole values drop the fraction: 3.0 prints "3", while 2.5 prints "2.5".
                val v = pts[i + it]; if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
            }
            i += count
            return s
        }
        for (op in ops) {
            // The space goes only between ops, so the string never starts with one.
            if (sb.isNotEmpty()) sb.append(' ')
            when (op) {
                MOVE -> sb.append("M").append(n(2))
                LINE -> sb.append("L").append(n(2))
                QUAD -> sb.append("Q").append(n(4))
                CUBIC -> sb.append("C").append(n(6))
                CLOSE -> sb.append("Z")
            }
        }
        return sb.toString()
    }

    /**
     * Keeps pts aligned with ops: move and line add 2 values, quad adds 4, cubic adds 6 and close
     * adds none.
     */
    class Builder {
        private val ops = ArrayList<Byte>()
        private val pts = ArrayList<Double>()

        fun move(x: Double, y: Double) { ops.add(MOVE); pts.add(x); pts.add(y) }
        fun line(x: Double, y: Double) { ops.add(LINE); pts.add(x); pts.add(y) }
        fun quad(cx: Double, cy: Double, x: Double, y: Double) {
            ops.add(QUAD); pts.add(cx); pts.add(cy); pts.add(x); pts.add(y)
        }
        fun cubic(c1x: Double, c1y: Double, c2x: Double, c2y: Double, x: Double, y: Double) {
            ops.add(CUBIC)
            pts.add(c1x); pts.add(c1y); pts.add(c2x); pts.add(c2y); pts.add(x); pts.add(y)
        }
        fun close() { ops.add(CLOSE) }

        val isEmpty: Boolean get() = ops.isEmpty()
        /**
         * Copies into fresh arrays, so later builder calls don't alter a built path.
         */
        fun build(): SPath = SPath(ops.toByteArray(), pts.toDoubleArray())
    }

    companion object {
        const val MOVE: Byte = 0
        const val LINE: Byte = 1
        const val QUAD: Byte = 2
        const val CUBIC: Byte = 3
        const val CLOSE: Byte = 4
    }
}
