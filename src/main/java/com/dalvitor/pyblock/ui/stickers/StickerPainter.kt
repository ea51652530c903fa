/*
 * Draws one frame of an animated chat sticker into a Compose DrawScope. draw fits the largest
 * centered square and builds a D helper with u pixels per logical unit. It then turns loop time t
 * into a phase p in [0,1) using the sticker's period and dispatches to one private routine per
 * StickerID. The routines lay shapes out in 0-100 units through D's helpers and turn palette hex
 * values into colors with c or mix. They use p for one-shot cycles and raw t for endless motion,
 * and canvas transforms they change are undone through save/restore pairs or withTransform.
 */
package com.dalvitor.pyblock.ui.stickers

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalvitor.pyblock.data.chat.StickerBrand
import com.dalvitor.pyblock.data.chat.StickerID
import com.dalvitor.pyblock.ui.theme.PyMonoFont

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Paints the animated chat stickers into a [DrawScope].
 *
 * Every sticker works in 0-100 logical units on the largest centered square,
 * takes its colors from an [ArtPalette] and is animated by a loop time `t`
 * in seconds.
 */
internal class StickerPainter(
    val brand: StickerBrand,
    pal: ArtPalette,
) {
    /**
     * True only for the SHA brand; it is passed to Berkanan.path in glow, block and coin, and it
     * picks the zap bolt outline and the HODL glyph shapes.
     */
    private val sha = brand == StickerBrand.SHA

    /**
     * Palette entries are kept as hex Long values because c, mix and D.halo take Long, so each use
     * builds a Color with the alpha it needs at that moment.
     */
    val PP = pal.pp
    val HERO = pal.hero
    val OK = pal.ok
    val WARN = pal.warn
    val DATUM = pal.datum
    val WAVE = pal.wave
    val DANGER = pal.danger
    val FAINT = pal.faint

    /** Dim pyblock accent for sub-captions like HASH. */
    val PP_DIM = pal.ppDim

    /**
     * Cube face tones (light top, dark right) and the coin's edge color.
     */
    private val PP_LIGHT = pal.ppLight
    private val PP_DARK = pal.ppDark
    private val RIM = pal.rim

    /** Mid pyblock tone for the coin gradient. */
    private val PP_MID = pal.ppMid

    /** Deep ink used for the Berkanan rune on the coin disc. */
    private val INK_DEEP = pal.inkDeep

    /**
     * Fill for the three moon craters.
     */
    private val CRATER = pal.crater

    // 9x10 Galaga player ship.
    private val ship = listOf(
        "....#....",
        "....#....",
        "...#R#...",
        "...###...",
        ".#.###.#.",
        "P#.#R#.#P",
        "P#######P",
        "###.#.###",
        "##..#..##",
        "#.......#",
    )
    // 7x5 bee.
    private val bee = listOf(
        "P.....P",
        ".P.Y.P.",
        "..YYY..",
        ".PYYYP.",
        "P.Y.Y.P",
    )
    /**
     * Fixed star positions in logical units for the moon sticker; each star's index also shifts
     * its twinkle phase by 1.7 radians.
     */
    private val stars = listOf(
        10.0 to 12.0, 30.0 to 8.0, 52.0 to 18.0, 8.0 to 44.0, 40.0 to 34.0, 90.0 to 50.0,
        22.0 to 66.0, 86.0 to 78.0, 60.0 to 60.0, 94.0 to 8.0,
    )

    /**
     * ORs in an opaque alpha byte so a 24-bit hex such as 0xFFF3D6 becomes a full ARGB value, then
     * replaces the alpha with a clamped to 0..1, so out-of-range alphas from the animation math
     * never throw.
     */
    fun c(hex: Long, a: Double = 1.0): Color =
        Color(hex or 0xFF000000).copy(alpha = a.coerceIn(0.0, 1.0).toFloat())

    /**
     * Blends two hex colors per RGB channel with channel; f is clamped, so f=0 gives a and f=1
     * gives b. Example: 0x000000 and 0xFFFFFF at 0.5 gives each channel 127.5/255 = 0.5.
     */
    fun mix(a: Long, b: Long, f: Double, alpha: Double = 1.0): Color {
        val t = f.coerceIn(0.0, 1.0)
        return Color(
            channel(a, b, t, 16),
            channel(a, b, t, 8),
            channel(a, b, t, 0),
            alpha.coerceIn(0.0, 1.0).toFloat(),
        )
    }

    /**
     * Keeps progress values in 0..1 before easing or using them as alpha.
     */
    fun clamp(x: Double) = x.coerceIn(0.0, 1.0)
    /**
     * Fast start and slow finish: x=0.5 gives 1 - 0.125 = 0.875. Callers clamp x first, because
     * values past 1 keep growing.
     */
    fun easeOutCubic(x: Double) = 1 - (1 - x).pow(3.0)

    // ---- dispatch ----------------------------------------------------------

    fun draw(
        scope: DrawScope,
        s: StickerID,
        t: Double,
        spec: RobotSpec?,
        tm: TextMeasurer,
    ) {
        // Side of the largest square that fits; ox and oy center it, so a 300x200 scope gives size
        // 200, ox 50, oy 0 and u 2.
        val size = min(scope.size.width, scope.size.height)
        val ox = (scope.size.width - size) / 2f
        val oy = (scope.size.height - size) / 2f
        // The context size is saved with the canvas state so the finally block can put both back.
        val ctx = scope.drawContext
        val saved = ctx.size
        // Saved before the translate so the restore in finally also undoes the centering offset,
        // even if a routine throws.
        ctx.canvas.save()
        try {
            ctx.transform.translate(ox, oy)
            // u = size/100, so every D helper turns 0-100 units into pixels of this square.
            val d = D(scope, size / 100f, tm)
            // Double modulo keeps the phase in [0,1) for negative t. Example: period 2, t=-0.5
            // gives -0.5 % 2 = -0.5, plus 2 = 1.5, % 2 = 1.5, and 1.5/2 = 0.75.
            val p = ((t % s.period) + s.period) % s.period / s.period
            // GALAGA and FIRE get raw t because their motion has no single loop; GM and MOON get
            // both p and t.
            when (s) {
                StickerID.GLOW -> glow(d, p)
                StickerID.BLOCK -> block(d, p)
                StickerID.GALAGA -> galaga(d, t)
                // Nothing is drawn for ROBOT when spec is null.
                StickerID.ROBOT -> robotWave(d, p, spec)
                StickerID.COIN -> coin(d, p)
                StickerID.ZAP -> zap(d, p)
                StickerID.GM -> gm(d, p, t)
                StickerID.HODL -> hodl(d, p)
                StickerID.HASH -> hash(d, p)
                StickerID.MOON -> moon(d, p, t)
                StickerID.TIWAZ -> tiwaz(d, p)
                StickerID.FIRE -> fire(d, t)
            }
        } finally {
            // Runs even when a routine throws, so the centering translate never leaks into later
            // drawing.
            ctx.canvas.restore()
            ctx.size = saved
        }
    }

    // ---- glow: breathing Berkanan + twinkles --------------------------------

    private fun glow(d: D, p: Double) {
        // One full breath per cycle, in radians.
        val a = p * 2 * PI
        // Breath value from 0 to 1: p=0 gives 0, p=0.5 gives 1, and it is back to 0 at the end of
        // the cycle.
        val e = 0.5 - cos(a) * 0.5
        // The halo swells from radius 34 to 46 units and from alpha 0.10 to 0.38 with the breath.
        d.halo(50.0, 50.0, 34.0 + 12.0 * e, PP, 0.10 + e * 0.28)
        // Rune height in pixels, 60 to 64 units; the stroke is 15% of it and Berkanan.boxWidth
        // gives the matching width.
        val boxH = ((60.0 + 4.0 * e) * d.u).toFloat()
        val strokeW = 0.15f * boxH
        val boxW = Berkanan.boxWidth(boxH, strokeW)
        // The box is offset by half its size so the rune is centered on (50,50) units.
        val path = Berkanan.path(
            50f * d.u - boxW / 2f,
            50f * d.u - boxH / 2f,
            boxW,
            boxH,
            strokeW,
            sha,
        )
        // The pixel stroke width is converted back to units because D.stroke multiplies by u
        // again.
        val w = (strokeW / d.u).toDouble()
        // Four passes from wide and faint to thin and bright (2.8x, 1.8x, 1x and 0.35x the stroke)
        // build the glow around the rune.
        d.stroke(path, c(PP, 0.10 + 0.15 * e), w * 2.8)
        d.stroke(path, c(PP, 0.25 + 0.20 * e), w * 1.8)
        d.stroke(path, mix(PP, HERO, e * 0.35), w)
        d.stroke(path, c(HERO, 0.35 + 0.45 * e), w * 0.35)
        // Three twinkles run at twice the breath rate, each offset by 2.1 radians so they do not
        // flash together.
        listOf(24.0 to 26.0, 78.0 to 30.0, 72.0 to 80.0).forEachIndexed { i, (x, y) ->
            val e2 = sin(2 * a + i * 2.1) * 0.5 + 0.5
            // Radius goes from 2.1 to 3.5 units, and alpha goes from 0 to 1 with e2.
            d.spark(x, y, (0.6 + 0.4 * e2) * 3.5, c(HERO, e2))
        }
    }

    // ---- block: cube + confetti + BLOCK pop --------------------------------

    private fun block(d: D, p: Double) {
        // Fades the whole sticker over the last 12% of the cycle: p=0.94 gives alpha 0.5.
        val alpha = if (p > 0.88) 1.0 - (p - 0.88) / 0.12 else 1.0
        // Everything is drawn in one layer so the fade applies to the composite, not to each
        // overlapping shape.
        d.layer(alpha) {
            // Ground line at y=76, where the cube's bottom corner lands.
            d.seg(22.0, 76.0, 78.0, 76.0, c(PP, 0.4), 1.0)
            // The drop lasts until p=0.32.
            val rise = clamp(p / 0.32)
            // Quadratic fall from y=-2 to 76, accelerating like gravity: at p=0.16, rise is 0.5
            // and y is 17.5.
            val y = -2 + 78 * rise * rise
            var scaleX = 1.0
            var scaleY = 1.0
            // Squash window: a half sine over p 0.32-0.44 peaks at p=0.38 with scaleY 0.78 and
            // scaleX 1.12.
            if (p >= 0.32 && p < 0.44) {
                val u = (p - 0.32) / 0.12 * PI
                scaleY = 1 - sin(u) * 0.22
                scaleX = 1 + sin(u) * 0.12
            }
            // Shadow grows with the fall, 32*rise units wide and centered on x=50.
            if (rise > 0) {
                d.oval(50 - 16 * rise, 75.0, 32 * rise, 3.0, c(PP, rise * 0.25))
            }
            // Confetti progress runs 0 to 1 over p 0.32-0.82 and is drawn only inside that range.
            val boom = (p - 0.32) / 0.50
            if (boom > 0 && boom < 1) {
                val confettiColors = listOf(OK, PP, WARN, HERO)
                for (i in 0 until 12) {
                    // Twelve pieces fan across 1.1π radians centered on straight up (-π/2).
                    val ang = (i / 11.0 - 0.5) * PI * 1.1 + (-PI / 2)
                    // i*37%7 is integer math giving 0..6 before *14/6.0, so distances run from 38
                    // to 52 units. Example: i=1 gives 37%7 = 2, 2*14 = 28, 28/6.0 ≈ 4.67, so dist
                    // ≈ 42.67.
                    val dist = 38 + i * 37 % 7 * 14 / 6.0
                    // Outward travel plus 40*boom² units of downward drop, so pieces arc back
                    // down.
                    val pos = d.pt(
                        50 + cos(ang) * dist * boom,
                        76 + sin(ang) * dist * boom + 40 * boom * boom,
                    )
                    // Each piece spins about its own center; rotate takes degrees, so the radian
                    // angle is converted.
                    d.s.withTransform({
                        translate(pos.x, pos.y)
                        rotate(Math.toDegrees(6 * boom + i).toFloat(), Offset.Zero)
                    }) {
                        // A 3x1.6-unit rectangle centered on the piece's position, cycling through
                        // four colors and fading as 1-boom.
                        drawRect(
                            c(confettiColors[i % 4], 1 - boom),
                            Offset(d.u * -1.5f, d.u * -0.8f),
                            Size(d.u * 3f, d.u * 1.6f),
                        )
                    }
                }
            }
            // Cube size in pixels; the vertices below are multiples of r.
            val r = d.u * 18f
            // Cube corner in local coordinates around the cube's anchor.
            fun pt2(x: Float, z: Float) = Offset(x * r, z * r - r)
            // Closed polygon through the given points in order.
            fun face(pts: List<Offset>): Path {
                val path = Path()
                path.moveTo(pts[0].x, pts[0].y)
                for (pt in pts.drop(1)) path.lineTo(pt.x, pt.y)
                path.close()
                return path
            }
            // The anchor is the cube's bottom corner, since pt2(0,1) is (0,0), so the squash scale
            // keeps that corner on the ground line.
            d.s.withTransform({
                translate(d.u * 50f, (y * d.u).toFloat())
                scale(scaleX.toFloat(), scaleY.toFloat(), Offset.Zero)
            }) {
                // The faces use cos 30°/sin 30° style offsets (0.87, 0.5) and span from y=-2r to 0
                // above the anchor.
                val top = face(listOf(pt2(0f, -1f), pt2(0.87f, -0.5f), pt2(0f, 0f), pt2(-0.87f, -0.5f)))
                val left = face(listOf(pt2(-0.87f, -0.5f), pt2(0f, 0f), pt2(0f, 1f), pt2(-0.87f, 0.5f)))
                val right = face(listOf(pt2(0f, 0f), pt2(0.87f, -0.5f), pt2(0.87f, 0.5f), pt2(0f, 1f)))
                // Three tones fake lighting: light top, base left, dark right.
                drawPath(top, c(PP_LIGHT))
                drawPath(left, c(PP))
                drawPath(right, c(PP_DARK))
                // Outlines are drawn after all fills so shared edges are not painted over.
                listOf(top, left, right).forEach { f ->
                    drawPath(
                        f,
                        c(HERO, 0.6),
                        style = Stroke(width = 1.2f * d.u, join = StrokeJoin.Round),
                    )
                }
                // Small Berkanan rune sheared onto the top face.
                val bh = r * 0.6f
                // Rune stroke is 16% of its height.
                val bsw = bh * 0.16f
                // Vertical skew whose slope matches the 0.5/0.87 slant of the top face's edges, so
                // the rune appears to lie on that face.
                val matrix = Matrix().apply { values[Matrix.SkewY] = 0.5774f }
                withTransform({ transform(matrix) }) {
                    val bbw = Berkanan.boxWidth(bh, bsw)
                    // The position is given before the skew is applied and centers the rune box at
                    // (-0.435r, -0.499r).
                    val path = Berkanan.path(
                        -0.435f * r - bbw / 2f,
                        r * -0.499f - bh / 2f,
                        bbw,
                        bh,
                        bsw,
                        sha,
                    )
                    drawPath(
                        path,
                        c(HERO, 0.9),
                        style = Stroke(width = bsw, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
            }
            // The label starts at p=0.38 and pops in over 0.14 with easeOutBack overshoot;
            // easeOutBack(0) is 0, so the scale floor of 0.01 keeps it above D.text's skip
            // threshold.
            if (p >= 0.38) {
                val pop = easeOutBack(clamp((p - 0.38) / 0.14))
                d.text(
                    "BLOCK!",
                    50.0,
                    22.0,
                    20.0,
                    c(OK),
                    scale = maxOf(0.01, pop),
                )
            }
        }
    }

    // ---- galaga: swaying bee, firing and swooping ship ----------------------

    private fun galaga(d: D, t: Double) {
        // drifting starfield
        for (i in 0 until 14) {
            // i*53%97 scatters the 14 stars across columns 1.5 to 97.5 without a random source.
            val sx = (i * 53 % 97 + 1.5)
            // The stars scroll down 25 units per second and wrap at 100.
            val sy = (i * 29 % 100 + t * 25) % 100
            d.rect(sx, sy, 0.9, 0.9, c(HERO, 0.35))
        }
        // bee, flapping by swapping its first and last rows
        val beeX = 50 + 20 * sin(PI * t / 1.8)
        // The flap state flips four times per second, using the parity of floor(t*4).
        val flow = (floor(t * 4).toLong() % 2) == 0L
        // The alternate frame swaps rows 0 and 4 and keeps the rest.
        val rows = if (flow) bee else listOf(bee[4], bee[1], bee[2], bee[3], bee[0])
        // The bee is 7 cells of 3 units, 21 units wide, so subtracting 10.5 centers it on beeX.
        d.pixels(
            rows,
            beeX - 10.5,
            8.5,
            3.0,
            mapOf('P' to c(PP), 'Y' to c(WARN)),
        )
        // Horizontal sway of ±16 units around 50 with the given period.
        fun shipX(period: Double, tt: Double) = 50 + 16 * sin(tt * 2 * PI / period)
        // staggered lasers
        val cycle = 0.30
        // Start of the current 0.30 s firing slot; one laser is launched per slot.
        val cur = floor(t / cycle) * cycle
        // Each laser keeps the ship's x at its launch time t0, so shots stay in their column while
        // the ship moves on.
        for (i in 0 until 6) {
            val t0 = cur - i * cycle
            // A laser climbs 150 units/s from y=63; it passes -8 after (63+8)/150 ≈ 0.47 s, so at
            // most two are ever drawn.
            val by = 63 - (t - t0) * 150
            if (by <= -8.0) continue
            val lx = shipX(1.8, t0) - 0.9
            // Laser body 1.8x6 units with a bright 1.6-unit head.
            d.rect(lx, by, 1.8, 6.0, c(OK))
            d.rect(lx, by, 1.8, 1.6, c(HERO))
        }
        // The ship uses the same sway function, so new lasers start under its current x.
        val sx2 = shipX(1.8, t)
        val s = 3.4
        // The grid is 9 cells wide, so 4.5 cells center it; its top is 80-5*3.4 = 63, where the
        // lasers start.
        d.pixels(
            ship,
            sx2 - 4.5 * s,
            80 - 5 * s,
            s,
            mapOf('#' to c(HERO), 'R' to c(DANGER), 'P' to c(PP)),
        )
    }

    // ---- robot: bobbing robot with a waving arm -----------------------------

    private fun robotWave(d: D, p: Double, spec: RobotSpec?) {
        // Without a spec there is nothing to draw.
        spec ?: return
        // Bob and lean share one sine: when the head is lowest it leans furthest right.
        val bob = -3.0 * sin(2 * PI * p)
        val lean = 3.0 * sin(2 * PI * p)
        // The head box is 70 units on a side.
        val headH = d.u * 70f
        // Moves to the bobbing center, leans about it in degrees, then shifts so drawRobot's
        // origin is the box's top-left.
        d.s.withTransform({
            translate(d.u * 50f, ((52.0 + bob) * d.u).toFloat())
            rotate(lean.toFloat(), Offset.Zero)
            translate(-headH / 2f, -headH / 2f)
        }) {
            // The box is split into a 24-step grid; the arm and neck points below are given in
            // these steps.
            val s = headH / 24f
            // HUES values are scaled to degrees and wrapped into 0..360 for Color.hsv; the shade
            // uses the same hue, darker.
            val baseColor = Color.hsv(
                hue = RobotSpec.HUES[spec.hue] * 360f % 360f,
                saturation = 0.48f,
                value = 0.86f,
            )
            val shadeColor = Color.hsv(
                hue = RobotSpec.HUES[spec.hue] * 360f % 360f,
                saturation = 0.60f,
                value = 0.26f,
            )
            val clrAccent = Color.hsv(
                hue = RobotSpec.HUES[spec.accent] * 360f % 360f,
                saturation = 0.65f,
                value = 1.00f,
            )
            // The arm swings between 12° and 68° from vertical, twice per cycle.
            val angle = (40.0 + 28.0 * sin(4 * PI * p)) * PI / 180
            val base = Pair(18.8, 19.2)
            // The tip lies 7 grid steps from the shoulder in the direction of the swing angle.
            val tip = Pair(
                base.first + sin(angle) * 7.0,
                base.second - cos(angle) * 7.0,
            )
            val neck0 = Pair(5.2, 19.2)
            val neck1 = Pair(3.4, 23.0)
            // Each limb is a wide dark line under a narrower base-color line, giving an outline.
            fun seg(a: Pair<Double, Double>, b: Pair<Double, Double>, sw: Float) {
                val pa = rPoint(s, a.first, a.second)
                val pb = rPoint(s, b.first, b.second)
                drawLine(shadeColor, pa, pb, sw * 2.3f, cap = StrokeCap.Round)
                drawLine(baseColor, pa, pb, sw * 1.7f, cap = StrokeCap.Round)
            }
            seg(base, tip, s)
            seg(neck0, neck1, s)
            // Accent knobs sit at the arm tip and at the end of the neck.
            drawCircle(clrAccent, s * 1.3f, rPoint(s, tip.first, tip.second))
            drawCircle(clrAccent.copy(alpha = 0.8f), s * 1.1f, rPoint(s, neck1.first, neck1.second))
            // drawRobot is called last, so whatever it paints lies over the arm and neck.
            drawRobot(spec, Offset.Zero, headH)
        }
    }

    /**
     * Converts 24-step grid coordinates to pixels.
     */
    private fun rPoint(scale: Float, x: Double, y: Double) =
        Offset((x * scale).toFloat(), (y * scale).toFloat())

    // ---- coin: 3D spin with Berkanan + SHA brand -----------------------------

    private fun coin(d: D, p: Double) {
        // One full turn per cycle.
        val angle = p * 2 * PI
        // Horizontal squash of the face, at least 0.03 so the disc never collapses to zero width.
        val sx = abs(cos(angle)).coerceAtLeast(0.03)
        // The edge band is widest, 6 units, when the coin is edge-on.
        val thick = 6.0 * abs(sin(angle))
        // The shadow's left edge for a width of 64*sx centered on 50, with sx held at 0.3 or more
        // so the shadow never vanishes.
        val cx = 50.0 - sx.coerceAtLeast(0.3) * 32
        d.oval(cx, 86.0, 32.0 * 2 * sx.coerceAtLeast(0.3), 4.0, c(PP, 0.18))
        // The sign of sin*cos picks which side of the edge band the face sits on as the coin
        // turns.
        val front = sin(angle) * cos(angle) >= 0
        val side = if (front) 1.0 else -1.0
        val rim = c(RIM)
        val rx = sx * 32.0
        // The band is two edge-colored ovals joined by a rectangle, drawn only when it is visibly
        // wide.
        if (thick > 0.05) {
            val w2 = thick / 2
            val x0 = 50.0 - w2
            val x1 = w2 + 50.0
            d.oval(x0 - rx, 16.0, 2 * rx, 32.0 * 2, rim)
            d.oval(x1 - rx, 16.0, 2 * rx, 32.0 * 2, rim)
            d.rect(x0, 16.0, x1 - x0, 32.0 * 2, rim)
        }
        val u = d.u
        val r = (32.0 * u).toFloat()
        // Face center is (50 ± thick/2, 48) with radius 32 units, squashed horizontally by sx
        // around that center.
        d.s.withTransform({
            translate(((side * thick / 2 + 50.0) * u).toFloat(), (u * 48.0).toFloat())
            scale(sx.toFloat(), 1.0f, Offset.Zero)
        }) {
            // Gradient runs from the top to the bottom of the disc in local coordinates.
            drawOval(
                Brush.verticalGradient(listOf(c(PP), c(PP_MID)), -r, r),
                Offset(-r, -r),
                Size(2 * r, 2 * r),
            )
            // Inner ring inset by 22% of the radius.
            val ring = 0.22f * r
            drawOval(
                c(HERO, 0.5),
                Offset(-r + ring, -r + ring),
                Size(2 * (r - ring), 2 * (r - ring)),
                style = Stroke(width = 1.5f * u),
            )
            // The rune is 90% of the radius tall with a 15% stroke, centered on the disc.
            val rune = 0.9f * r
            val sw = rune * 0.15f
            val bw = Berkanan.boxWidth(rune, sw)
            val b = Berkanan.path(-bw / 2f, -rune / 2f, bw, rune, sw, sha)
            drawPath(
                b,
                c(INK_DEEP),
                style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            // A glint appears only while |cos| > 0.6, with alpha up to (1-0.6)*1.2 = 0.48 when
            // face-on.
            val rim2 = (abs(cos(angle)) - 0.6) * 1.2
            if (rim2 > 0) {
                drawLine(
                    c(HERO, rim2),
                    Offset(-0.55f * r, -0.35f * r),
                    Offset(-0.10f * r, -0.78f * r),
                    2.2f * u,
                    cap = StrokeCap.Round,
                )
            }
        }
    }

    // ---- zap: lightning bolt with a strike arc and sparks ----------------------

    private fun zap(d: D, p: Double) {
        // Main strike: a half sine over p 0.50-0.62.
        val strike = if (p >= 0.50 && p < 0.62) sin((p - 0.50) * PI / 0.12) else 0.0
        // A weaker second flicker at half strength over p 0.66-0.72; otherwise the strike value is
        // used.
        val flash = if (p >= 0.66 && p < 0.72) sin((p - 0.66) * PI / 0.06) * 0.5 else strike
        // Bolt laid out in a 62-unit tall box centered on (46, 52).
        val cx = 46.0
        // Half the bolt width, and half of the 10.54-unit stroke used below.
        val halfW = 34.720000000000006 / 2
        val halfSw = 10.540000000000001 / 2
        val top = 52.0 - 62.0 / 2
        val bottom = 52.0 + 62.0 / 2
        // The joint point: both outline variants pass through it, and the strike arc and sparks
        // are placed at it.
        var bx = halfW + cx - halfSw
        var by = top + 28.52
        val path: Path
        // The SHA outline is a four-point zigzag inside the same box; the other brand uses three
        // points.
        if (sha) {
            val h = 51.46 * 0.5f
            val x0 = cx - h / 2
            bx = x0 + h
            val y0 = top + halfSw
            by = y0 + 12.865
            path = d.path(
                doubleArrayOf(x0, bottom - halfSw, x0, y0, bx, by, x0, y0 + 25.73),
            )
        } else {
            val x0 = cx - halfW + halfSw
            path = d.path(
                doubleArrayOf(x0, bottom, x0, top + 5.2700000000000005, bx, by),
            )
        }
        // Glow and colors follow flash, so both flickers light the bolt.
        d.halo(46.0, 52.0, 40.0, PP, 0.12 + flash * 0.3)
        // A wide faint pass under the main stroke.
        d.stroke(path, c(PP, 0.12 + flash * 0.5), 23.188000000000002)
        d.stroke(path, mix(PP, HERO, flash), 10.540000000000001)
        if (flash > 0) {
            // The arc starts at the top right and zigzags down to 2 units up and right of the
            // joint point.
            val (hx, hy) = 88.0 to 2.0
            val e = d.path(
                doubleArrayOf(hx, hy, 70.0, 22.0, 79.0, 25.0, 62.0, 43.0, 68.0, 45.0, bx + 2, by - 2),
            )
            d.stroke(e, c(WARN, flash), 3.2)
            d.stroke(e, c(HERO, flash), 1.1)
            // Six sparks at 60° steps around the joint point grow from 9 to 13 units long with
            // flash.
            for (i in 0 until 6) {
                val ang = i * PI / 3 + 0.4
                val l0 = 6.0
                val l1 = 9.0 + 4.0 * flash
                d.seg(
                    bx + cos(ang) * l0, by + sin(ang) * l0,
                    bx + cos(ang) * l1, by + sin(ang) * l1,
                    c(WARN, flash), 1.2,
                )
            }
        }
    }

    // ---- gm: sun rise breaking through a horizon ------------------------------

    private fun gm(d: D, p: Double, t: Double) {
        // Fades the whole sticker over the last 10% of the cycle.
        val alpha = if (p > 0.90) 1.0 - (p - 0.90) / 0.10 else 1.0
        d.layer(alpha) {
            val sunR = 24.0
            val riseDur = 0.55
            // The sun rises from y=92 to 60 by p=0.55, slowing as it goes.
            val sunY = 92.0 - 32.0 * easeOutCubic(clamp(p / riseDur))
            // The halo fades in over p 0-0.4 to alpha 0.25.
            d.halo(50.0, sunY, 18 + sunR, WARN, clamp(p / 0.4) * 0.25)
            // sun, occlusion bars and rays stay above the horizon line
            d.s.clipRect(0f, 0f, d.u * 100f, d.u * 66f) {
                val sunTop = d.pt(50.0, sunY - sunR)
                val sunBottom = d.pt(50.0, sunY + sunR)
                drawCircle(
                    Brush.verticalGradient(
                        listOf(c(WARN), c(DATUM)),
                        sunTop.y, sunBottom.y,
                    ),
                    (d.u * sunR).toFloat(),
                    d.pt(50.0, sunY),
                )
                // Black bars of shrinking height cut across the lower sun.
                for ((y, h) in listOf(63.0 to 2.2, 58.5 to 1.6, 54.5 to 1.1)) {
                    d.rect(20.0, y - h / 2, 60.0, h, Color.Black)
                }
                // Rays fade in over p 0.45-0.60 and rotate with t at 0.3 rad/s.
                val rays = clamp((p - 0.45) / 0.15)
                if (rays > 0) for (i in 0 until 10) {
                    val ang = i * PI / 5 + 0.3 * t
                    val l0 = 4 + sunR
                    val l1 = 9 + sunR
                    d.seg(
                        50 + cos(ang) * l0, sunY + sin(ang) * l0,
                        50 + cos(ang) * l1, sunY + sin(ang) * l1,
                        c(WARN, rays), 1.6,
                    )
                }
            }
            // Horizon line at y=66, the clip edge above.
            d.seg(14.0, 66.0, 86.0, 66.0, c(PP, 0.7), 1.2)
            // Perspective lines leave the horizon at x=30..70 and spread by 1.9 at y=92: i=0 goes
            // from 30 to 50-20*1.9 = 12.
            for (i in 0 until 5) {
                val x0 = 50 + (i - 2) * 10.0
                val fl = 1.9
                d.seg(x0, 66.0, 50 + (x0 - 50) * fl, 92.0, c(PP, 0.25), 0.7)
            }
            for (y in listOf(72.0, 80.0, 90.0)) {
                d.seg(18.0, y, 82.0, y, c(PP, 0.25), 0.7)
            }
            // The label fades in and grows from 0.9 to 1.0 scale over p 0.25-0.45.
            val fade = clamp((p - 0.25) / 0.2)
            d.text("GM", 50.0, 24.0, 30.0, c(HERO), scale = 0.9 + 0.1 * fade, alpha = fade)
        }
    }

    // ---- hodl: HODL letters lighting up with their runes ----------------------

    private fun hodl(d: D, p: Double) {
        // Letters and runes are paired by index.
        val letters = listOf("H", "O", "D", "L")
        val runes = listOf(Rune.HAGALAZ, Rune.OTHALA, Rune.DAGAZ, Rune.LAGUZ)
        // Falls from 1 to 0 over p 0.86-0.98, dimming every letter back before the loop restarts.
        val settle = 1 - clamp((p - 0.86) / 0.12)
        var sum = 0.0
        letters.forEachIndexed { i, letter ->
            val appearAt = 0.14 * i + 0.08
            val e = clamp((p - appearAt) / 0.06) * settle
            // The total lit amount, 0 to 4, drives the bar below.
            sum += e
            // Columns 19 units apart, centered at 21.5, 40.5, 59.5 and 78.5.
            val cx = 50 + (i - 1.5) * 19
            // SHA draws a 13-unit rounded square per letter; otherwise each rune segment's 0-100
            // coordinates are mapped into an 18-unit box centered on (cx, 32).
            val drawPath = if (sha) {
                Path().apply {
                    val o = d.pt(cx - 6.5, 25.5)
                    val rad = d.u * 2.5f
                    addRoundRect(
                        RoundRect(o.x, o.y, o.x + d.u * 13, o.y + 13 * d.u, CornerRadius(rad, rad)),
                    )
                }
            } else {
                Path().apply {
                    for (s in runes[i].segments) {
                        val box = 18.0
                        val x0 = cx - box / 2 + s[0] / 100.0 * box
                        val y0 = 32 - box / 2 + s[1] / 100.0 * box
                        val x1 = cx - box / 2 + s[2] / 100.0 * box
                        val y1 = 32 - box / 2 + s[3] / 100.0 * box
                        val a = d.pt(x0, y0)
                        val b = d.pt(x1, y1)
                        moveTo(a.x, a.y)
                        lineTo(b.x, b.y)
                    }
                }
            }
            // soft glow layer, then the lit rune
            if (e > 0) d.stroke(drawPath, c(PP, e * 0.25), 5.5)
            // Always drawn, in the faint color when unlit, so dark glyphs are visible before they
            // light.
            d.stroke(drawPath, mix(FAINT, PP, e), 2.2)
            if (e > 0) d.halo(cx, 60.0, 12.0, PP, e * 0.25)
            d.text(letter, cx, 62.0, 26.0, mix(FAINT, HERO, e))
        }
        // conviction bar
        val barLeft = 20.0
        // The bar spans 60 units, and 60*sum/4 fills it fully when all four letters are lit.
        val barRight = 80.0
        val y = 79.0
        d.rect(barLeft, y, barRight - barLeft, 1.5, c(FAINT, 0.6))
        if (sum > 0) {
            d.rect(barLeft, y, 60 * sum / 4, 1.5, c(OK))
        }
    }

    // ---- hash: wave of bars climbing and falling --------------------------

    private fun hash(d: D, p: Double) {
        for (i in 0 until 7) {
            // Heights run from 12 to 58 units, and each bar lags its left neighbor by 0.85 rad,
            // making a travelling wave.
            val h = 12 + 46 * (sin(2 * PI * p - 0.85 * i) * 0.5 + 0.5)
            // Seven bars placed every 11.5 units from x=11.5.
            val x = i * 11.5 + 11.5
            // Every bar stands on y=76 and grows upward.
            val y = 76 - h
            val o = d.pt(x, y)
            val box = d.sz(8.0, h)
            // Each bar gets its own gradient spanning just its height.
            d.s.drawRect(
                Brush.verticalGradient(
                    listOf(c(HERO, 0.9), c(OK)),
                    o.y, box.height + o.y,
                ),
                o,
                box,
            )
            // A cap 2 units high rides 0.6 units above each bar.
            d.rect(x, y - 2.6, 8.0, 2.0, c(PP))
        }
        // Caption in the dim accent below the bars.
        d.text("HASH", 50.0, 88.0, 10.0, c(PP_DIM))
    }

    // ---- moon: night sky, a rocket flies to the moon --------------------------

    private fun moon(d: D, p: Double, t: Double) {
        // Each star's alpha twinkles between 0.3 and 1.0.
        stars.forEachIndexed { i, (sx, sy) ->
            val tw = (sin(3 * t + i * 1.7) * 0.5 + 0.5) * 0.7 + 0.3
            d.circle(sx, sy, 0.8, c(HERO, tw))
        }
        val mx = 76.0
        val my = 22.0
        val mr = 13.0
        // Moon halo reaches 9 units past the disc.
        d.halo(mx, my, mr + 9, PP, 0.30)
        d.circle(mx, my, mr, c(HERO))
        listOf(Triple(72.0, 18.0, 3.0), Triple(80.0, 26.0, 2.2), Triple(79.0, 15.0, 1.4)).forEach { (cx, cy, cr) ->
            d.circle(cx, cy, cr, c(CRATER))
        }
        // Half-cosine ease: the rocket moves from 0 to 1 along its path by p=0.72 and then holds.
        val rise = 0.5 - cos(clamp(p / 0.72) * PI) * 0.5
        // Landing burst over p 0.72-0.86 near (66,32), close to where the path ends at (64,34).
        if (p >= 0.72 && p < 0.86) {
            val f = (p - 0.72) / 0.14
            for (i in 0 until 8) {
                val a = i * PI / 4
                val r0 = 4 + 10 * f
                val r1 = 7 + 12 * f
                d.seg(66 + cos(a) * r0, 32 + sin(a) * r0, 66 + cos(a) * r1, 32 + sin(a) * r1, c(WARN, 1 - f), 1.2)
            }
        }
        // The rocket and trail fade over p 0.86-0.96.
        val lAlpha = if (p < 0.86) 1.0 else maxOf(0.0, 1 - (p - 0.86) / 0.10)
        if (lAlpha > 0) {
            // dotted trail
            for (i in 1 until 9) {
                // Trail dots sit 0.035 path steps behind one another and are skipped before the
                // start of the path.
                val tt = rise - 0.035 * i
                if (tt <= 0) continue
                val (px, py) = moonAt(tt)
                d.circle(px, py, 1.4 - 0.12 * i, c(WARN, (0.6 - 0.07 * i) * lAlpha))
            }
            // Rocket position on the straight path given by moonAt.
            val pos = d.pt(moonAt(rise).first, moonAt(rise).second)
            val u = d.u
            d.s.withTransform({
                translate(pos.x, pos.y)
                // The angle whose tangent is 46/62, about 36.6°, tilts the upward-drawn nose along
                // the path direction of +46, -62.
                rotate(Math.toDegrees(atan2(46.0, 62.0)).toFloat(), Offset.Zero)
            }) {
                // Flame length flickers quickly between 3 and 11 units.
                val flick = 7 + 4 * sin(38.0 * t)
                // Rocket-local units to pixels.
                fun mp(x: Double, y: Double) = Offset((x * u).toFloat(), (y * u).toFloat())
                fun tri(a: Offset, b: Offset, c2: Offset): Path {
                    val pth = Path(); pth.moveTo(a.x, a.y); pth.lineTo(b.x, b.y); pth.lineTo(c2.x, c2.y); pth.close(); return pth
                }
                // Drawn back to front: outer and inner flame, fins, body, nose, window.
                drawPath(tri(mp(-3.0, 8.0), mp(0.0, 8.0 + flick), mp(3.0, 8.0)), c(DATUM, lAlpha))
                drawPath(tri(mp(-1.5, 8.0), mp(0.0, 8.0 + flick * 0.6), mp(1.5, 8.0)), c(WARN, lAlpha))
                drawPath(tri(mp(-4.0, 3.0), mp(-7.5, 10.0), mp(-4.0, 8.0)), c(PP, lAlpha))
                drawPath(tri(mp(4.0, 3.0), mp(7.5, 10.0), mp(4.0, 8.0)), c(PP, lAlpha))
                drawRoundRect(
                    c(HERO, lAlpha),
                    mp(-4.0, -8.0),
                    Size(8 * u, 17 * u),
                    CornerRadius(3 * u, 3 * u),
                )
                drawPath(tri(mp(-4.0, -7.0), mp(0.0, -15.0), mp(4.0, -7.0)), c(PP, lAlpha))
                drawOval(c(WAVE, lAlpha), mp(-2.0, -5.0), Size(4 * u, 4 * u))
            }
        }
    }

    /**
     * A straight path from (18,96) at 0 to (64,34) at 1.
     */
    private fun moonAt(d: Double): Pair<Double, Double> = 18 + 46 * d to 96 - 62 * d

    // ---- tiwaz: the Tiwaz rune pops in with a burst ---------------------------

    private fun tiwaz(d: D, p: Double) {
        // Fades everything over the last 10% of the cycle.
        val alpha = if (p > 0.90) 1 - (p - 0.90) / 0.10 else 1.0
        // The burst runs over p 0.12-0.52.
        val burst = clamp((p - 0.12) / 0.4)
        if (burst > 0 && burst < 1) {
            // Ring and rays thin and fade as the burst expands.
            val fat = 1 - burst
            // The ring grows from 18 to 52 units while its width drops from 3 to 0.5.
            d.ring(50.0, 52.0, 18 + 34 * burst, c(OK, fat * 0.7 * alpha), 0.5 + fat * 2.5)
            // Eight rays offset 22.5° from the axes, moving out with the ring.
            for (i in 0 until 8) {
                val a = (i * 45 + 22.5) * PI / 180
                val r2 = 22.0 + 30.0 * burst
                d.seg(50 + cos(a) * r2, 52 + sin(a) * r2, 50 + cos(a) * (r2 + 7), 52 + sin(a) * (r2 + 7), c(HERO, fat * alpha), 1.4)
            }
        }
        // The rune reaches full size by p=0.22.
        val commit = clamp(p / 0.22)
        // Pixels per rune unit, from 0.3 to 1 with easeOutBack overshoot, so the rune briefly
        // grows past full size.
        val grow = (0.3 + 0.7 * easeOutBack(commit)) * d.u
        // Tiwaz strokes, scaled by grow around the center
        val center = d.pt(50.0, 52.0)
        val path = Path()
        // Rune segments in 0-100 space are recentred on 50, shrunk to 60% and scaled by grow
        // around the sticker center.
        for (s in Rune.TIWAZ.segments) {
            path.moveTo(
                (center.x + (s[0] - 50f) * 0.6 * grow).toFloat(),
                (center.y + (s[1] - 50f) * 0.6 * grow).toFloat(),
            )
            path.lineTo(
                (center.x + (s[2] - 50f) * 0.6 * grow).toFloat(),
                (center.y + (s[3] - 50f) * 0.6 * grow).toFloat(),
            )
        }
        // Stroke widths scale with grow so the rune thickens as it pops in.
        fun strokeR(w: Double, col: Color) {
            d.s.drawPath(path, col, style = Stroke(width = (w * grow).toFloat(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // Wide faint, solid and thin highlight passes, all multiplied by the fade alpha.
        strokeR(18.0, c(OK, 0.2 * alpha))
        strokeR(8.0, c(OK, alpha))
        strokeR(2.4, c(HERO, 0.6 * alpha))
    }

    // ---- fire: layered flames with rising sparks ------------------------------

    private fun fire(d: D, t: Double) {
        // Warm glow behind the flames.
        d.halo(50.0, 62.0, 46.0, DATUM, 0.25)
        // Teardrop: from the left base, a curve up to the swaying apex, down to the right base,
        // then a curve dipping 0.35w below the base back to the start.
        fun flame(cx: Double, w: Double, h: Double, sway: Double, col: Color) {
            val pb = d.pt(cx - w / 2, 86.0)
            fun node(x: Double, y: Double) = d.pt(x, y)
            val P = Path().apply {
                moveTo(pb.x, pb.y)
                val ctrl1 = node(cx - w * 0.6, 86 - h * 0.55)
                val apex = node(cx + sway, 86 - h)
                quadraticBezierTo(ctrl1.x, ctrl1.y, apex.x, apex.y)
                val ctrl2 = node(cx + w * 0.6, 86 - h * 0.55)
                val nb = node(cx + w / 2, 86.0)
                quadraticBezierTo(ctrl2.x, ctrl2.y, nb.x, nb.y)
                val qc = node(cx, 86 + w * 0.35)
                quadraticBezierTo(qc.x, qc.y, pb.x, pb.y)
            }
            d.fill(P, col)
        }
        // Two side flames, each with its own phase offset.
        listOf(36.0, 64.0).forEachIndexed { i, x ->
            flame(x, 22.0, 34 + 5.0 * sin(t * 10 + i), 3.0 * sin(t * 7 + i * 2), c(DATUM, 0.85))
        }
        // Drawn back to front so the smaller, brighter flames layer on top.
        flame(50.0, 46.0, 62 + 6.0 * sin(t * 9) + 3.0 * sin(t * 17), 5.0 * sin(t * 6), c(DATUM, 0.95))
        flame(50.0, 32.0, 46 + 5.0 * sin(t * 11 + 1), 4.0 * sin(t * 7 + 1), c(WARN))
        flame(50.0, 16.0, 26 + 4.0 * sin(t * 13 + 2), 3.0 * sin(t * 8 + 2), c(0xFFF3D6L))
        for (i in 0 until 6) {
            // Each spark cycles through life 0..1, staggered by 0.17.
            val life = (t * 0.9 + i * 0.17) % 1
            val sxe = 50 + (i - 2.5) * 7 + sin(t * 3 + i) * 4
            // Sparks rise 70 units and fade as they go.
            val sye = 80 - 70 * life
            d.rect(sxe - 0.8, sye - 0.8, 1.6, 1.6, c(WARN, 1 - life))
        }
    }

    /**
     * Takes the 8-bit channel at shift from each hex, blends linearly and normalizes to 0..1.
     */
    private fun channel(a: Long, b: Long, t: Double, shift: Int): Float {
        val x = ((a shr shift) and 0xFF).toDouble()
        val y = ((b shr shift) and 0xFF).toDouble()
        return ((x + (y - x) * t) / 255.0).toFloat()
    }

    /**
     * Ease with overshoot: 0 at x=0, peaking near 1.1 before settling at 1 at x=1.
     */
    fun easeOutBack(x: Double): Double {
        val d1 = x - 1
        return 1 + (1 + 1.70158) * d1 * d1 * d1 + 1.70158 * d1 * d1
    }

    // -------------------------------------------------------------------------
    // D: drawing helpers in 0-100 logical units, [u] px per unit.
    // -------------------------------------------------------------------------

    inner class D(
        val s: DrawScope,
        val u: Float,
        val tm: TextMeasurer,
    ) {
        /**
         * Units to pixels with the same u for both axes.
         */
        fun pt(x: Double, y: Double) = Offset((x * u).toFloat(), (y * u).toFloat())
        fun sz(w: Double, h: Double) = Size((w * u).toFloat(), (h * u).toFloat())

        /**
         * Width is in units; round joins keep polylines from showing spikes.
         */
        fun stroke(p: Path, col: Color, w: Double, cap: StrokeCap = StrokeCap.Round) {
            s.drawPath(p, col, style = Stroke(width = (u * w).toFloat(), cap = cap, join = StrokeJoin.Round))
        }

        fun fill(p: Path, col: Color) = s.drawPath(p, col)

        /**
         * Top-left corner and size, all in units.
         */
        fun rect(x: Double, y: Double, w: Double, h: Double, col: Color) {
            s.drawRect(col, pt(x, y), sz(w, h))
        }

        fun oval(x: Double, y: Double, w: Double, h: Double, col: Color) {
            s.drawOval(col, pt(x, y), sz(w, h))
        }

        /** Filled circle (center + radius, in units). */
        fun circle(x: Double, y: Double, r: Double, col: Color) {
            // Zero or negative radii draw nothing.
            if (r <= 0) return
            s.drawCircle(col, (u * r).toFloat(), pt(x, y))
        }

        fun ring(x: Double, y: Double, r: Double, col: Color, w: Double) {
            if (r <= 0) return
            s.drawCircle(col, (u * r).toFloat(), pt(x, y), style = Stroke(width = (u * w).toFloat()))
        }

        fun seg(x0: Double, y0: Double, x1: Double, y1: Double, col: Color, w: Double) {
            s.drawLine(col, pt(x0, y0), pt(x1, y1), (u * w).toFloat(), cap = StrokeCap.Round)
        }

        /** Radial glow fading from alpha [a] at the center to transparent at radius [r]. */
        fun halo(x: Double, y: Double, r: Double, hex: Long, a: Double) {
            // Skips empty or nearly transparent halos so no gradient is built for them.
            if (r <= 0 || a <= 0.001) return
            val center = pt(x, y)
            val rad = (u * r).toFloat()
            s.drawCircle(
                Brush.radialGradient(
                    listOf(c(hex, a), c(hex, 0.0)),
                    center,
                    rad,
                ),
                rad,
                center,
            )
        }

        /**
         * Reads x,y pairs: the first starts the path and each later pair adds a line.
         */
        fun path(xy: DoubleArray, close: Boolean = false): Path {
            val p = Path()
            var i = 0
            while (i < xy.size) {
                val o = pt(xy[i], xy[i + 1])
                if (i == 0) p.moveTo(o.x, o.y) else p.lineTo(o.x, o.y)
                i += 2
            }
            if (close) p.close()
            return p
        }

        /** Draws a centered ExtraBold mono string at (x,y) units with `size` units. */
        fun text(
            str: String,
            x: Double,
            y: Double,
            size: Double,
            col: Color,
            scale: Double = 1.0,
            alpha: Double = 1.0,
        ) {
            // Invisible or zero-sized text is skipped before any measuring.
            if (alpha <= 0.001 || scale <= 0.001) return
            // Font size in units converted to sp with the scope's density, at least 1 px.
            val fontPx = with(s) { (u * size).toFloat().coerceAtLeast(1f).toSp() }
            val style = TextStyle(
                fontFamily = PyMonoFont.family(FontWeight.ExtraBold),
                fontWeight = FontWeight.ExtraBold,
                fontSize = fontPx,
                letterSpacing = 0.sp,
            )
            // Measured as one unwrapped line so centering uses the real width.
            val layout = tm.measure(str, style, softWrap = false, maxLines = 1)
            val c = pt(x, y)
            val ctx = s.drawContext
            val saved = ctx.size
            ctx.canvas.save()
            try {
                // Scales around the text center so a pop grows in place.
                ctx.transform.scale(scale.toFloat(), scale.toFloat(), c)
                s.drawText(
                    layout,
                    color = col,
                    topLeft = Offset(
                        c.x - layout.size.width / 2f,
                        c.y - layout.size.height / 2f,
                    ),
                    alpha = alpha.coerceIn(0.0, 1.0).toFloat(),
                )
            } finally {
                ctx.canvas.restore()
                // The size is restored together with the canvas, as in draw.
                ctx.size = saved
            }
        }

        /** Runs [f] inside a canvas layer drawn at [alpha]; used to fade a whole sticker. */
        fun layer(alpha: Double, f: () -> Unit) {
            // Fully transparent means nothing to draw; nearly opaque skips the offscreen layer.
            if (alpha <= 0.001) return
            if (alpha >= 0.999) {
                f()
                return
            }
            val canvas: Canvas = s.drawContext.canvas
            val bounds = Rect(Offset.Zero, s.size)
            // The alpha applies when the layer is composited, so overlaps fade as one image.
            val paint = Paint().apply { this.alpha = alpha.toFloat() }
            canvas.saveLayer(bounds, paint)
            f()
            canvas.restore()
        }

        fun spark(x: Double, y: Double, r: Double, col: Color) {
            // Plus-shaped twinkle whose arms are at least 0.6 units thick.
            val w = maxOf(0.6, 0.28 * r)
            seg(x, y - r, x, y + r, col, w)
            seg(x - r, y, x + r, y, col, w)
        }

        /** Pixel-art grid: each char maps to a color (missing = transparent). */
        fun pixels(rows: List<String>, x: Double, y: Double, px: Double, colors: Map<Char, Color>) {
            // Row index sets y and column index sets x, each px units per cell.
            rows.forEachIndexed { r, line ->
                line.forEachIndexed { c, ch ->
                    val col = colors[ch] ?: return@forEachIndexed
                    // Cells are widened by 0.05 units so neighbors overlap and no seams show.
                    rect(x + c * px, y + r * px, px + 0.05, px + 0.05, col)
                }
            }
        }
    }
}
