package com.dalvitor.pyblock.ui.stickers

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas

import com.dalvitor.pyblock.data.chat.SColor
import com.dalvitor.pyblock.data.chat.SLayer
import com.dalvitor.pyblock.data.chat.SParticles
import com.dalvitor.pyblock.data.chat.SPath
import com.dalvitor.pyblock.data.chat.SProp
import com.dalvitor.pyblock.data.chat.StickerScene
import com.dalvitor.pyblock.ui.theme.PyMonoFont

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Renders a [StickerScene] by walking its layer tree and drawing with native android.graphics:
 * keyframed properties, trim windows, glow bloom, additive blending, repeats, particles and the robot.
 */
object StickerSceneRender {

    /**
     * One Paint is shared by every draw; each helper resets it before configuring, so no setting
     * carries over.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val addMode = PorterDuffXfermode(PorterDuff.Mode.ADD)

    // Reused scratch paths/matrices — avoids per-frame allocation.
    private val tmp = Path()
    /**
     * The trimmed result lives here and is overwritten by the next trim.
     */
    private val trimmed = Path()
    private val shape = Path()
    private val mtx = Matrix()
    private val measure = PathMeasure()
    private val rect = RectF()

    // One property buffer per group nesting depth, reused across layers, repeat copies and frames.
    // A layer's values are consumed before its children are sampled; deeper nesting shares the last buffer.
    private val vals = Array(8) { DoubleArray(SProp.COUNT) }

    /**
     * Draw [scene] at time [t] into the centred square of [scope], mapped to 100×100 scene units.
     * Robot layers are skipped when [robot] is null.
     */
    fun draw(scope: DrawScope, scene: StickerScene, t: Double, robot: RobotSpec?) {
        val c = scope.drawContext.canvas.nativeCanvas
        val w = scope.size.width; val h = scope.size.height
        val s = minOf(w, h)
        val save = c.save()
        // A 300×200 scope gives s 200, an x offset of 50 and a scale k of 2.
        c.translate((w - s) / 2f, (h - s) / 2f)
        val k = s / 100f
        c.scale(k, k)
        c.clipRect(0f, 0f, 100f, 100f)            // clip to the 100×100 scene

        for (layer in scene.layers) layer(scope,c, scene, layer, t, robot, 1.0, false, 0)

        c.restoreToCount(save)
    }

    private fun layer(
        scope: DrawScope,
        c: Canvas,
        sc: StickerScene,
        ly: SLayer,
        t: Double,
        robot: RobotSpec?,
        gAlpha: Double,
        gAdd: Boolean,
        depth: Int,
    ) {
        val reps = ly.rep?.n ?: 1
        // Depth is clamped to the last buffer index, so group nesting beyond 7 levels reuses one
        // buffer.
        val ds = vals[minOf(depth, vals.size - 1)]
        for (i in 0 until reps) {
            // Repeatable copies: stagger both the clock and the placement.
            val lt = t - (ly.rep?.delay ?: 0.0) * i
            val tl = sc.wrap(lt)
            ly.values(tl, sc.duration, ds)
            // These skips happen before c.save(), so no save is left unbalanced.
            val op = ds[SProp.OPACITY.ordinal]; if (op <= 0.001) continue
            val sc0 = ds[SProp.SCALE.ordinal]
            val sx = sc0 * ds[SProp.SX.ordinal]; val sy = sc0 * ds[SProp.SY.ordinal]
            // A collapsed copy would draw nothing visible and would make the canvas matrix
            // non-invertible.
            if (abs(sx) <= 1e-4 || abs(sy) <= 1e-4) continue

            // Opacity above 1 is clamped and multiplied into the inherited alpha: 0.5 × 0.8 gives
            // 0.4.
            val al = gAlpha * op.coerceAtMost(1.0)
            // Once a group is additive, every descendant blends additively too.
            val br = gAdd || ly.add

            val save = c.save()
            // Repeat offsets stack on the sampled position: dx 10 moves copy 2 by 20.
            c.translate((ds[SProp.X.ordinal] + (ly.rep?.dx ?: 0.0) * i).toFloat(), (ds[SProp.Y.ordinal] + (ly.rep?.dy ?: 0.0) * i).toFloat())
            if (ds[SProp.ROT.ordinal] != 0.0) c.rotate(ds[SProp.ROT.ordinal].toFloat())
            if (sx != 1.0 || sy != 1.0) c.scale(sx.toFloat(), sy.toFloat())
            // This shift comes after rotate and scale, so a 0..100 design turns and scales about
            // its own centre.
            if (ly.canvasSpace) c.translate(-50f, -50f)     // put the design at the layer origin

            // Stroke and fill may be animated by colour tracks; otherwise use the static colours.
            val stroke = ly.strokeTrack?.value(tl, sc.duration, ly.ease) ?: ly.stroke
            val fill = ly.fillTrack?.value(tl, sc.duration, ly.ease) ?: ly.fill
            val glow = ds[SProp.GLOW.ordinal].coerceIn(0.0, 1.0)
            val t0 = ds[SProp.TRIM0.ordinal]; val t1 = ds[SProp.TRIM1.ordinal]

            when (val k = ly.kind) {
                is SLayer.Kind.Rune -> {
                    val size = ds[SProp.SIZE.ordinal]
                    val sw = maxOf(0.1, ds[SProp.WIDTH.ordinal] * size)
                    runePath(k, size, sw, tmp)
                    paintShape(c, tmp, stroke, fill, sw, glow, t0, t1, "round", "round", al, br)
                }
                is SLayer.Kind.Path -> paintShape(c, cached(ly, k.path), stroke, fill,
                    ds[SProp.WIDTH.ordinal], glow, t0, t1, ly.cap, ly.join, al, br)
                is SLayer.Kind.Poly -> paintShape(c, cached(ly, k.path), stroke, fill,
                    ds[SProp.WIDTH.ordinal], glow, t0, t1, ly.cap, ly.join, al, br)
                is SLayer.Kind.Circle -> {
                    circlePath(maxOf(0.0, ds[SProp.R.ordinal]).toFloat(), tmp)
                    paintShape(c, tmp, stroke, fill, ds[SProp.WIDTH.ordinal], glow, t0, t1, ly.cap, ly.join, al, br)
                }
                is SLayer.Kind.Rect -> {
                    val w = maxOf(0.0, ds[SProp.W.ordinal]); val h2 = maxOf(0.0, ds[SProp.H.ordinal])
                    // The corner radius is capped at half the shorter side: 20×10 with r 8 gives
                    // 5.
                    val rr = minOf(maxOf(0.0, ds[SProp.R.ordinal]), minOf(w / 2, h2 / 2)).toFloat()
                    tmp.reset()
                    rect.set((-w / 2).toFloat(), (-h2 / 2).toFloat(), (w / 2).toFloat(), (h2 / 2).toFloat())
                    if (rr > 0) tmp.addRoundRect(rect, rr, rr, Path.Direction.CW) else tmp.addRect(rect, Path.Direction.CW)
                    paintShape(c, tmp, stroke, fill, ds[SProp.WIDTH.ordinal], glow, t0, t1, ly.cap, ly.join, al, br)
                }
                is SLayer.Kind.Text -> {
                    // The cached glyph path has cap height 1; scale it by the layer's size. Without a
                    // stroke, the glow follows the fill at a 1.5 width.
                    val rasterSize = ds[SProp.SIZE.ordinal].toFloat()
                    // The cache is transformed into tmp, not in place, so it keeps its unscaled
                    // form. Text is never trimmed and fills with WINDING so overlapping glyph
                    // contours don't cancel.
                    paintShape(c, textPath(ly, k).let { p -> mtx.setScale(rasterSize, rasterSize); p.transform(mtx, tmp); tmp }, stroke, fill,
                        ds[SProp.WIDTH.ordinal], glow, 0.0, 1.0, "round", "round", al, br, 1.5, false)
                }
                is SLayer.Kind.Particles -> particles(c, k.p, tl, sc.duration, glow, al, br)
                is SLayer.Kind.Group -> {
                    // Children draw in this layer's space and inherit its alpha and additive blending.
                    for (child in k.children) layer(scope,c, sc, child, lt, robot, al, br, depth + 1)
                }
                is SLayer.Kind.Robot -> {
                    if (robot != null) {
                        val size = ds[SProp.SIZE.ordinal].toFloat()
                        if (glow > 0.001) {
                            val pp = sc.brand.pp
                            paint.reset(); paint.isAntiAlias = true; paint.style = Paint.Style.FILL
                            paint.shader = RadialGradient(0f, 0f, size * 0.6f,
                                intArrayOf(pp.argb(0.35 * glow * al), pp.argb(0.0)), null, Shader.TileMode.CLAMP)
                            // paint.reset() above cleared any earlier xfermode, so additive mode
                            // must be set again here.
                            if (br) paint.xfermode = addMode
                            c.drawCircle(0f, 0f, size * 0.6f, paint); paint.shader = null
                        }
                        // Draw the robot at opacity `al`: isolate it in an offscreen layer, then fade it whole.
                        if (al < 0.999) {
                            // The layer is bounded to the robot's square; al 0.5 gives alpha 127.
                            val found = c.saveLayerAlpha(-size / 2, -size / 2, size / 2, size / 2, (al * 255).toInt().coerceIn(0, 255))
                            scope.drawRobot(robot, Offset(-size / 2, -size / 2), size)
                            c.restoreToCount(found)
                        } else {
                            scope.drawRobot(robot, Offset(-size / 2, -size / 2), size)
                        }
                    }
                }
            }
            c.restoreToCount(save)
        }
    }

    // ── style primitives ──────────────────────

    private fun paintShape(
        c: Canvas, path: Path, stroke: SColor?, fill: SColor?, width: Double,
        glow: Double, tr0: Double, tr1: Double, cap: String, join: String,
        alpha: Double, add: Boolean, glowW: Double = 3.0, evenOdd: Boolean = true,
    ) {
        val a0 = tr0.coerceIn(0.0, 1.0); val a1 = tr1.coerceIn(0.0, 1.0)
        val p = when {
            a0 <= 0.0 && a1 >= 1.0 -> path
            // A reversed or empty window hides the stroke and its glow only; the fill below still
            // draws the whole untrimmed path.
            a1 <= a0 -> null // hidden
            else -> trimmed.also { trim(path, a0, a1, it) }
        }

        // Glow bloom first, under the fill and stroke. With a stroke it follows the trimmed path at
        // the stroke width; otherwise it uses the fill colour on the whole path at [glowW].
        val w = width.coerceAtLeast(0.0)
        if (glow > 0.001) {
            val glowColor = stroke ?: fill
            val glowPath = if (stroke != null) p else path
            val bloomW = if (stroke != null) w else glowW
            if (glowColor != null && glowPath != null && bloomW > 0.0) {
                // Two passes draw a wide faint band and then a narrower, brighter one. Width 2
                // gives 5.6 at 0.16 and 3.6 at 0.30 of the glow.
                strokePaint(glowColor, 0.16 * glow * alpha, bloomW * 2.8, Paint.Cap.ROUND, Paint.Join.ROUND, add)
                c.drawPath(glowPath, paint)
                strokePaint(glowColor, 0.30 * glow * alpha, bloomW * 1.8, Paint.Cap.ROUND, Paint.Join.ROUND, add)
                c.drawPath(glowPath, paint)
            }
        }
        // Fill sits under the stroke so the contour stays crisp on top.
        if (fill != null) {
            // This sets the fill rule on the caller's path, which may be the layer's cached Path,
            // so the rule stays on that object after this draw.
            path.fillType = if (evenOdd) Path.FillType.EVEN_ODD else Path.FillType.WINDING // holes stay holes
            paint.reset(); paint.isAntiAlias = true; paint.style = Paint.Style.FILL
            paint.color = fill.argb(alpha)
            // The xfermode is reapplied after every reset, because reset clears it.
            if (add) paint.xfermode = addMode
            c.drawPath(path, paint)
        }
        if (stroke != null && w > 0 && p != null) {
            strokePaint(stroke, alpha, w, capOf(cap), joinOf(join), add)
            c.drawPath(p, paint)
        }
    }

    private fun strokePaint(col: SColor, alpha: Double, w: Double, cap: Paint.Cap, join: Paint.Join, add: Boolean) {
        paint.reset(); paint.isAntiAlias = true; paint.style = Paint.Style.STROKE
        paint.strokeWidth = w.toFloat(); paint.strokeCap = cap; paint.strokeJoin = join
        paint.color = col.argb(alpha)
        if (add) paint.xfermode = addMode
    }

    /**
     * Unknown cap or join names fall back to ROUND.
     */
    private fun capOf(s: String) = when (s) { "butt" -> Paint.Cap.BUTT; "square" -> Paint.Cap.SQUARE; else -> Paint.Cap.ROUND }
    private fun joinOf(s: String) = when (s) { "miter" -> Paint.Join.MITER; "bevel" -> Paint.Join.BEVEL; else -> Paint.Join.ROUND }

    /** Keep the arc window [t0,t1] (0..1 of total length) of [src] into [out] (PathMeasure segments). */
    private fun trim(src: Path, t0: Double, t1: Double, out: Path) {
        out.reset()
        measure.setPath(src, false)
        var total = 0f
        do { total += measure.length } while (measure.nextContour())
        // An empty or zero-length path leaves out empty, so nothing draws.
        if (total <= 0f) return
        // The window is in absolute length over all contours: total 200 with 0.25..0.75 gives
        // 50..150.
        val a = (t0 * total).toFloat(); val b = (t1 * total).toFloat()
        var acc = 0f
        measure.setPath(src, false)
        do {
            val len = measure.length
            // The window is converted to offsets inside this contour. With a window of 50..150 and
            // a contour 100 long starting at acc 100, s is 0 and e is 50.
            val s = maxOf(a - acc, 0f); val e = minOf(b - acc, len)
            // startWithMoveTo true makes each contour's piece its own subpath rather than joining
            // it to the previous one.
            if (e > s && len > 0f) measure.getSegment(s, e, out, true)
            acc += len
            // Contours after the window's end are not measured.
            if (acc >= b) break
        } while (measure.nextContour())
    }

    /**
     * The cached Path is built on first use; later changes to p are not seen while ly.cache holds
     * a Path.
     */
    private fun cached(ly: SLayer, p: SPath): Path {
        (ly.cache as? Path)?.let { return it }
        val np = nativePath(p); ly.cache = np; return np
    }

    /** Convert an [SPath] into a native Path. */
    fun nativePath(p: SPath): Path {
        val n = Path(); var i = 0; val pt = p.pts
        for (op in p.ops) when (op.toInt()) {
            0 -> { n.moveTo(pt[i].toFloat(), pt[i + 1].toFloat()); i += 2 }
            1 -> { n.lineTo(pt[i].toFloat(), pt[i + 1].toFloat()); i += 2 }
            2 -> { n.quadTo(pt[i].toFloat(), pt[i + 1].toFloat(), pt[i + 2].toFloat(), pt[i + 3].toFloat()); i += 4 }
            3 -> { n.cubicTo(pt[i].toFloat(), pt[i + 1].toFloat(), pt[i + 2].toFloat(), pt[i + 3].toFloat(), pt[i + 4].toFloat(), pt[i + 5].toFloat()); i += 6 }
            4 -> n.close()
        }
        return n
    }

    /**
     * Starting at the top means a trim window grows from 12 o'clock, clockwise on screen.
     */
    private fun circlePath(r: Float, out: Path) {
        out.reset(); if (r <= 0) return
        rect.set(-r, -r, r, r)
        out.moveTo(0f, -r)
        out.arcTo(rect, -90f, 180f, false)
        out.arcTo(rect, 90f, 180f, false)
        out.close()
    }

    private fun runePath(r: SLayer.Kind.Rune, size: Double, lw: Double, out: Path) {
        out.reset()
        // berkanan / pmark: Compose-built silhouettes → convert the ui-graphics Path to native.
        if (r.name == "berkanan" || r.name == "pmark") {
            val s = size.toFloat()
            val w = Berkanan.boxWidth(s, lw.toFloat())
            val composed = Berkanan.path(-w / 2, -s / 2, w, s, lw.toFloat(), r.name == "pmark")
            out.set(composed.asAndroidPath()); return
        }
        // Segments are authored on 0..100 and centred on 50. The span of 80 is scaled so that span
        // plus stroke fits size: size 40 and lw 4 give 0.45, so 80 maps to 36 and the stroke adds
        // 4.
        val sc = maxOf(0.0, size - lw) / 80.0
        for (s in r.segments) {
            out.moveTo(((s[0] - 50) * sc).toFloat(), ((s[1] - 50) * sc).toFloat())  // centre the segment coordinates on 50
            out.lineTo(((s[2] - 50) * sc).toFloat(), ((s[3] - 50) * sc).toFloat())
        }
    }

    /**
     * Build the text outline once (cached on the layer), centred horizontally on the origin and
     * scaled so the font's cap height is 1.
     */
    private fun textPath(ly: SLayer, k: SLayer.Kind.Text): Path {
        (ly.cache as? Path)?.let { return it }
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = typeface(k.weight)
            textSize = 100f
        }
        // Lay out each codepoint separately so `spacing` is a uniform gap between codepoints.
        val codepoints = ArrayList<String>()
        var index = 0
        while (index < k.text.length) {
            val codepoint = k.text.codePointAt(index)
            codepoints += String(Character.toChars(codepoint))
            index += Character.charCount(codepoint)
        }
        // Spacing is in units of text size: 0.1 is 10 at size 100 and 0.1 after the 1/100 scale.
        val gap = (k.spacing * 100.0).toFloat()
        val widths = codepoints.map { tp.measureText(it) }
        val totalWidth = widths.sum() + gap * (codepoints.size - 1)
        // Cap height: top of an 'H' to its baseline at textSize 100.
        val bounds = Rect(); tp.getTextBounds("H", 0, 1, bounds)
        val capHeight = -bounds.top.toFloat()
        val path = Path(); val glyph = Path()
        var cursor = -totalWidth / 2f
        codepoints.forEachIndexed { index, codepoint ->
            tp.getTextPath(codepoint, 0, codepoint.length, cursor, capHeight / 2f, glyph)
            path.addPath(glyph)
            cursor += widths[index] + gap
        }
        // Normalise from textSize 100 to cap-height units.
        mtx.setScale(1f / 100f, 1f / 100f); path.transform(mtx)
        ly.cache = path
        return path
    }

    /** PyMono (or the platform monospace) at the weight named by [weight]; heavy weights go bold below API 28. */
    private fun typeface(weight: String): Typeface {
        // Map the weight name onto a numeric weight; unknown names get 800.
        val w = when (weight) { "regular" -> 400; "medium" -> 500; "bold" -> 700; "black" -> 900; else -> 800 }
        val root = PyMonoFont.nativeTypeface(w >= 600) ?: Typeface.MONOSPACE
        // A numeric weight is only accepted from API 28; older releases get just bold or normal.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            Typeface.create(root, w, /* italic = */ false)
        else Typeface.create(root, if (w >= 600) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun particles(c: Canvas, ps: SParticles, tl: Double, dur: Double, glow: Double, alpha: Double, add: Boolean) {
        for (i in 0 until ps.count) {
            val st = ps.state(i, tl, dur)
            if (st.fade <= 0.002) continue
            val x = st.x.toFloat(); val y = st.y.toFloat(); val s = st.size.toFloat()
            // Build the particle's shape once; an optional glow strokes it, then the fill/line draws.
            shape.reset()
            var sw = 0f
            when (ps.shape) {
                SParticles.Shape.DOT -> shape.addCircle(x, y, s / 2, Path.Direction.CW)
                SParticles.Shape.SQUARE -> shape.addRect(x - s / 2, y - s / 2, x + s / 2, y + s / 2, Path.Direction.CW)
                SParticles.Shape.CONFETTI -> {
                    // The confetti strip is built at the origin, so it spins about its own centre
                    // before it moves to (x, y).
                    shape.addRect(-s / 2, -s / 4, s / 2, s / 4, Path.Direction.CW)
                    mtx.setRotate((st.spin * st.age).toFloat()); mtx.postTranslate(x, y); shape.transform(mtx)
                }
                SParticles.Shape.STAR -> {
                    for (kk in 0 until 8) {
                        // The star alternates outer radius size and inner 0.3·size, starting from
                        // the top point.
                        val r = if (kk % 2 == 0) st.size else st.size * 0.3
                        val a = kk * Math.PI / 4 - Math.PI / 2
                        val px = (st.x + cos(a) * r).toFloat(); val py = (st.y + sin(a) * r).toFloat()
                        if (kk == 0) shape.moveTo(px, py) else shape.lineTo(px, py)
                    }
                    shape.close()
                }
                SParticles.Shape.SPARK -> {
                    // A zero or NaN velocity uses 1, which avoids dividing by zero; the spark
                    // trails 2·size behind its direction of travel.
                    var m = sqrt(st.cvx * st.cvx + st.cvy * st.cvy); if (!(m > 0.0)) m = 1.0
                    shape.moveTo(x, y)
                    shape.lineTo((st.x - st.cvx / m * st.size * 2).toFloat(), (st.y - st.cvy / m * st.size * 2).toFloat())
                    sw = maxOf(0.8f, s / 2.5f)
                }
            }
            // Glow bloom (soft stroke under the fill/line).
            if (glow > 0.001) {
                // The glow width comes from the line width for sparks and from 0.6 of the size
                // otherwise, then is widened by 2.2.
                strokePaint(st.color, 0.25 * glow * st.fade * alpha, maxOf(sw, s * 0.6f) * 2.2, Paint.Cap.ROUND, Paint.Join.ROUND, add)
                c.drawPath(shape, paint)
            }
            if (ps.shape == SParticles.Shape.SPARK) {
                // Stroked line piece with round caps.
                strokePaint(st.color, st.fade * alpha, sw.toDouble(), Paint.Cap.ROUND, Paint.Join.MITER, add)
            } else {
                paint.reset(); paint.isAntiAlias = true; paint.style = Paint.Style.FILL
                paint.color = st.color.argb(st.fade * alpha)
                if (add) paint.xfermode = addMode
            }
            c.drawPath(shape, paint)
        }
    }
}
