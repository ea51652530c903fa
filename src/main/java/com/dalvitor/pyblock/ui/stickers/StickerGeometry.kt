/*
 * Draws a robot sticker into a square region of a Compose DrawScope, using a 24-unit grid scaled
 * to the requested side length. drawRobot reads part choices from a RobotSpec and looks up hues
 * and a head box in its tables. It builds a palette from one body hue and one accent hue. It then
 * paints back to front: glow, shadow, antennas or ears, body, head, visor contents and a glint.
 * Later layers cover earlier ones, so the order of the draw calls decides what stays visible.
 */
package com.dalvitor.pyblock.ui.stickers

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import kotlin.math.cos
import kotlin.math.sin

// Groups the values four by four into float rows.
internal fun s(vararg v: Int): List<FloatArray> =
    v.toList().chunked(4).map { floatArrayOf(it[0].toFloat(), it[1].toFloat(), it[2].toFloat(), it[3].toFloat()) }

fun DrawScope.drawRobot(s: RobotSpec, at: Offset, side: Float) {
    // Every grid coordinate is multiplied by k. With side 96, k is 4, so grid point (12, 11) lands
    // 48 px right of and 44 px below at.
    val k = side / 24f
    // HUES entries are treated as fractions of a full turn, because hsv multiplies them by 360.
    val body = RobotSpec.HUES[s.hue]
    val trim = RobotSpec.HUES[s.accent]
    // All body shades share one hue and differ only in saturation and value. line, the darkest, is
    // used for every outline.
    val light = hsv(body, .30f, .97f)
    val mid = hsv(body, .48f, .86f)
    val dark = hsv(body, .55f, .52f)
    val line = hsv(body, .60f, .26f)
    val trimFull = hsv(trim, .65f, 1f)
    val shadow = hsv(body, .50f, .10f)
    val gloss = Color.White.copy(alpha = .47f)

    fun pt(x: Float, y: Float) = Offset(at.x + x * k, at.y + y * k)
    fun rrPath(x: Float, y: Float, w: Float, h: Float, r: Float): Path {
        // The corner radius is clamped to half the shorter side, so a large r cannot overrun a
        // small box. For w .7 and r 1, the radius becomes .35 units.
        val rr = minOf(r * k, minOf(w * k / 2, h * k / 2))
        val p = Path()
        p.addRoundRect(RoundRect(at.x + x * k, at.y + y * k, at.x + (x + w) * k, at.y + (y + h) * k,
            CornerRadius(rr, rr)))
        return p
    }
    fun ovalPath(x: Float, y: Float, rx: Float, ry: Float): Path {
        val p = Path()
        p.addOval(Rect(at.x + (x - rx) * k, at.y + (y - ry) * k, at.x + (x + rx) * k, at.y + (y + ry) * k))
        return p
    }
    fun DrawScope.stroke(path: Path, w: Float) =
        drawPath(path, line, style = Stroke(width = w * k))
    fun DrawScope.rr(x: Float, y: Float, w: Float, h: Float, r: Float, c: Color, stroke: Float = 0f) {
        val p = rrPath(x, y, w, h, r)
        drawPath(p, c)
        // A stroke is added only for a positive width; the default 0 gives a fill with no outline.
        if (stroke > 0) stroke(p, stroke)
    }
    fun DrawScope.el(x: Float, y: Float, rx: Float, ry: Float, c: Color, stroke: Float = 0f) {
        val p = ovalPath(x, y, rx, ry)
        drawPath(p, c)
        if (stroke > 0) stroke(p, stroke)
    }
    // The gradient covers the whole square but is clipped to the path. It runs from grid row top
    // to row bot, so the shape shows only the part of the ramp it overlaps.
    fun DrawScope.vGrad(path: Path, top: Float, bot: Float, cTop: Color, cBot: Color) =
        clipPath(path) {
            drawRect(Brush.verticalGradient(listOf(cTop, cBot),
                startY = at.y + top * k, endY = at.y + bot * k), at, Size(side, side))
        }
    // Fades from color c at alpha a in the center to fully transparent at radius r grid units.
    fun DrawScope.halo(x: Float, y: Float, r: Float, c: Color, a: Float) {
        val p = pt(x, y); val rr = r * k
        drawCircle(Brush.radialGradient(listOf(c.copy(alpha = a), c.copy(alpha = 0f)),
            center = p, radius = rr), rr, p)
    }

    // The background glow is drawn first so that every later layer sits over it.
    halo(12f, 11f, 11f, hsv(body, .60f, .60f), .35f)

    // contact shadow
    el(12f, 23.3f, 7f, .9f, Color.Black.copy(alpha = .45f))

    /* ===== antennas or side ears ===== */
    val H = RobotSpec.HEADS[s.head]
    // H is read as x, y, width, height and corner radius, in the order rrPath takes them. hy is
    // the top edge of the head.
    val hy = H[1]
    // Values outside 0 to 3 draw nothing, because this when has no else branch.
    when (s.top) {
        0 -> {}
        1 -> {
            // The stalk runs from y 1.8 to hy + .3, so its foot is hidden under the head shell
            // drawn later.
            rr(11.55f, 1.8f, .9f, hy - 1.5f, .4f, dark, .35f)
            el(12f, 1.9f, 1.3f, 1.3f, trimFull, .35f)
            el(11.6f, 1.5f, .4f, .4f, Color.White.copy(alpha = .86f))
        }
        2 -> for (sx in floatArrayOf(8f, 16f)) {
            rr(sx - .4f, 2.2f, .8f, hy - 1.8f, .4f, dark, .35f)
            el(sx, 2.3f, 1.1f, 1.1f, trimFull, .35f)
            el(sx - .35f, 1.95f, .35f, .35f, Color.White.copy(alpha = .86f))
        }
        // Ears sit 1.6 units outside each side of the head and are centered 48% of the way down
        // it.
        3 -> for (ex in floatArrayOf(H[0] - 1.6f, H[0] + H[2] + 1.6f)) {
            el(ex, hy + .48f * H[3], 1.7f, 2.4f, dark, .4f)
            el(ex, hy + .48f * H[3], .7f, 1.2f, trimFull, 0f)
        }
    }

    /* ===== body ===== */
    val bodyPath = rrPath(5f, 17.6f, 14f, 6f, 2.4f)
    vGrad(bodyPath, 17.6f, 23.6f, mid, dark)
    stroke(bodyPath, .45f)
    // neck
    rr(10f, hy + H[3] - .5f, 4f, 2.2f, .5f, dark, .35f)
    rr(9f, 19f, 6f, 3.3f, 1f, shadow, .3f)
    // core
    halo(12f, 20.65f, 3f, trimFull, .45f)
    // Any chest value above 2 falls through to the pair of bars in the else branch.
    when (s.chest) {
        0 -> el(12f, 20.65f, 1.1f, 1.1f, trimFull)
        1 -> for (i in 0 until 3) rr(10f + i * 1.5f, 19.9f, .9f, 1.5f, .3f, trimFull)
        2 -> {
            val d = Path().apply {
                val s = pt(12f, 19.6f); moveTo(s.x, s.y)
                for (p in listOf(pt(13.1f, 20.65f), pt(12f, 21.7f), pt(10.9f, 20.65f))) lineTo(p.x, p.y)
                close()
            }
            drawPath(d, trimFull)
        }
        else -> { rr(10f, 20.3f, 4f, .7f, .35f, trimFull); rr(10f, 21f, 2.5f, .5f, .25f, hsv(trim, .5f, 1f, .6f)) }
    }

    /* ===== head shell ===== */
    val headPath = rrPath(H[0], H[1], H[2], H[3], H[4])
    vGrad(headPath, H[1], hy + H[3], light, mid)
    // Clipping makes the darker band on the lower 28% of the head follow its rounded corners.
    clipPath(headPath) {
        drawPath(rrPath(H[0], H[1] + H[3] * .72f, H[2], H[3] * .28f, H[4]),
            hsv(body, .60f, .40f, .35f))
    }
    stroke(headPath, .5f)
    // top gloss
    rr(H[0] + 1.3f, hy + .8f, H[2] * .45f, 1f, .5f, gloss)
    // head decoration
    when (s.deco) {
        // Only deco values 1 and 2 add anything; other values leave the head plain.
        1 -> for (dx in floatArrayOf(H[0] + 1.2f, H[0] + H[2] - 1.2f))
            el(dx, hy + H[3] - 1.2f, .45f, .45f, dark, .2f)
        2 -> rr(9.8f, hy - .9f, 4.4f, 1.3f, .6f, dark, .3f)
    }

    /* ===== visor ===== */
    val vx = H[0] + 1.6f; val vy = H[1] + H[3] * .20f
    val vw = H[2] - 3.2f; val vh = H[3] * .62f
    val vr = minOf(H[4], 2.2f)
    val visor = rrPath(vx, vy, vw, vh, vr)
    drawPath(visor, shadow)
    stroke(visor, .35f)

    // The glows are clipped to the visor so they do not spill onto the shell. They are drawn
    // before the eye shapes so those shapes sit on top.
    clipPath(visor) {
        when (s.eyes) {
            // Eye styles 1 and 3 get their own glow layout. Every other style gets two glows at
            // 9.2 and 14.8, matching the eye centers below.
            1 -> for (hx in floatArrayOf(9f, 12f, 15f)) halo(hx, vy + vh * .38f, 2.6f, trimFull, .40f)
            3 -> halo(12f, vy + vh * .38f, 3.6f, trimFull, .5f)
            else -> for (hx in floatArrayOf(9.2f, 14.8f)) halo(hx, vy + vh * .38f, 2.8f, trimFull, .50f)
        }
        halo(12f, vy + vh * .76f, 2.6f, trimFull, .30f)
    }
    val ey = vy + vh * .38f
    when (s.eyes) {
        0 -> for (ex in floatArrayOf(9.2f, 14.8f)) el(ex, ey, 1.35f, 1.35f, trimFull)
        1 -> rr(7.6f, ey - .75f, 8.8f, 1.5f, .75f, trimFull)
        2 -> for (ex in floatArrayOf(9.2f, 14.8f)) rr(ex - 1.1f, ey - 1.1f, 2.2f, 2.2f, .4f, trimFull)
        3 -> el(12f, ey, 1.9f, 1.9f, trimFull)
        // arched eyes: only the upper half of each oval is shown
        else -> for (ex in floatArrayOf(9.2f, 14.8f)) {
            val a = pt(ex - 1.5f, ey - 1.2f); val b = pt(ex + 1.5f, ey + .2f)
            // The oval spans ey - 1.2 to ey + 1.6. The clip top meets the oval's top, and the clip
            // bottom is at the oval's center, ey + .2.
            clipRect(a.x, a.y, b.x, b.y) { el(ex, ey + .2f, 1.5f, 1.4f, trimFull) }
        }
    }
    val my = vy + vh * .76f
    when (s.mouth) {
        0 -> for (mx in floatArrayOf(10.3f, 11.65f, 13f)) rr(mx, my - .6f, .7f, 1.2f, .2f, hsv(trim, .55f, 1f, .85f))
        1 -> {
            val p = Path().apply {
                // Fifteen points run from 20° to 160° in 10° steps. Because y grows downward, the
                // arc bows below my - .5 and reaches my + .6 at 90°.
                for (i in 0..14) {
                    val t = Math.toRadians(20.0 + i * 10.0)
                    val p = pt(12f + 2.4f * cos(t).toFloat(), my - .5f + 1.1f * sin(t).toFloat())
                    if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
                }
            }
            drawPath(p, hsv(trim, .55f, 1f, .85f),
                style = Stroke(width = .55f * k, cap = StrokeCap.Round))
        }
        2 -> rr(10.8f, my - .45f, 2.4f, .9f, .45f, hsv(trim, .55f, 1f, .85f))
        else -> rr(9.3f, my - .55f, 5.4f, 1.1f, .3f, hsv(trim, .55f, 1f, .85f))
    }
    // Catchlights are drawn only for the round and square eye styles, after the mouth so they stay
    // on top.
    if (s.eyes == 0 || s.eyes == 2)
        for (ex in floatArrayOf(9.2f, 14.8f))
            el(ex - .45f, ey - .45f, .32f, .32f, Color.White.copy(alpha = .86f))
    if (s.eyes == 3) el(11.4f, ey - .6f, .45f, .45f, Color.White.copy(alpha = .86f))

    // visor glint
    val glint = Path().apply {
        // Four points make a thin slanted band across the right part of the visor, filled at a
        // very low alpha.
        val s = pt(vx + vw - 2.6f, vy + .3f); moveTo(s.x, s.y)
        for (p in listOf(pt(vx + vw - 1.6f, vy + .3f), pt(vx + vw - 3.2f, vy + vh - .3f),
            pt(vx + vw - 4.2f, vy + vh - .3f))) lineTo(p.x, p.y)
        close()
    }
    drawPath(glint, Color.White.copy(alpha = .09f))
}

/**
 * The hue fraction is scaled to degrees and reduced modulo 360, so a fraction of 1.0 maps to 0°.
 */
private fun hsv(hue: Float, s: Float, v: Float, a: Float = 1f): Color =
    Color.hsv((hue * 360f) % 360f, s, v, a)
