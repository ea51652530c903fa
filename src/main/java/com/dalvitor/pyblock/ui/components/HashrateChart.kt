/*
 * Draws the chart on one Canvas: the baseline first, then the points sorted by ts are mapped to
 * pixels by the local at() and joined into one line Path. That path is then extended down to the
 * bottom corners to make the fill, and the fill is painted before the stroke so the line stays on
 * top.
 */
package com.dalvitor.pyblock.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.data.model.HashratePoint
import com.dalvitor.pyblock.ui.theme.PyTheme

/**
 * Hashrate over time: [points] (TH/s) in time order as a line in [color] over a soft fill,
 * scaled from zero to the highest point. Fewer than two points draw only the baseline.
 */
@Composable
fun HashrateChart(
    points: List<HashratePoint>,
    color: Color,
    modifier: Modifier = Modifier.fillMaxWidth().height(140.dp),
) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        drawLine(PyTheme.line, Offset(0f, h - 1f), Offset(w, h - 1f))
        val pts = points.sortedBy { it.ts }
        if (pts.size < 2) return@Canvas
        val t0 = pts.first().ts.toFloat()
        // Coerced to 1 so equal first and last timestamps don't divide by zero; in that case every
        // point lands at x 0.
        val span = (pts.last().ts - pts.first().ts).coerceAtLeast(1).toFloat()
        // Falls back to 1.0 when the highest point is zero or below, so an all-zero series sits on
        // the baseline.
        val top = pts.maxOf { it.hashrateTh }.takeIf { it > 0.0 } ?: 1.0
        // Y runs from 1 for the highest point down to h - 1 for zero, which matches the baseline;
        // with h 140, half of top gives y 70.
        fun at(p: HashratePoint) = Offset((p.ts - t0) / span * w, (h - 2f) * (1f - (p.hashrateTh / top).toFloat()) + 1f)
        val line = Path().apply {
            moveTo(at(pts[0]).x, at(pts[0]).y)
            for (p in pts.drop(1)) at(p).let { lineTo(it.x, it.y) }
        }
        val fill = Path().apply { addPath(line); lineTo(w, h); lineTo(0f, h); close() }
        drawPath(fill, Brush.verticalGradient(listOf(color.copy(alpha = 0.25f), Color.Transparent)))
        drawPath(line, color, style = Stroke(2.dp.toPx()))
    }
}
