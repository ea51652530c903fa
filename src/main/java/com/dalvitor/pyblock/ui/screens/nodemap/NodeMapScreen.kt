/*
 * Shows peer locations as dots on a globe that spins by itself and can be dragged to turn and
 * tilt. NodeMapScreen collects NodeMapViewModel state and shows the peer count once a map is
 * present, then a loading text or the Globe. Globe keeps drag rotation in remembered state and
 * adds a spin driven by the frame clock. Every longitude and latitude goes through one local
 * projection. The sphere, graticule, coastlines, rim and peer dots are drawn in that order, so
 * later layers paint over earlier ones.
 */
package com.dalvitor.pyblock.ui.screens.nodemap

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.*
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.LandRing
import com.dalvitor.pyblock.data.model.NodeMapData
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.MarqueeTitle
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import com.dalvitor.pyblock.ui.theme.Starfield
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

private val GREEN = Color(0xFF00FF41)
private val LAND_STROKE = GREEN.copy(alpha = 0.30f)
private val GRAT = GREEN.copy(alpha = 0.06f)
private val LIMB = GREEN.copy(alpha = 0.25f)
private val HOME_GOLD = Color(0xFFE6BD4A)
private val SPHERE0 = Color(0xFF0D1610)
private val SPHERE1 = Color(0xFF070D09)

/** NodeMap — a drag-to-rotate globe of peer locations. */
@Composable
fun NodeMapScreen(onBack: () -> Unit = {}) {
    val vm: NodeMapViewModel = viewModel()
    // Recomposes whenever the view model emits; the peer count in the title row appears only while
    // map is non-null.
    val sv by vm.state.collectAsState()
    Box(Modifier.fillMaxSize().background(PyTheme.bg)) {
        Starfield()
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MarqueeTitle(stringResource(R.string.nodemap_title))
                Spacer(Modifier.weight(1f))
                sv.map?.let { m ->
                    Text(stringResource(R.string.nodemap_peers_count, m.points.size),
                        color = PyTheme.cyan, style = PyType.mono(12f))
                }
            }
            Text(stringResource(R.string.nodemap_drag_hint), color = PyTheme.primaryDim, style = PyType.mono(10f))
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // Globe leaves the composition while loading, so its remembered yaw and pitch
                // start again at zero each time loading ends.
                if (sv.loading) {
                    Text(stringResource(R.string.nodemap_loading), color = PyTheme.primaryDim, style = PyType.mono(12f))
                } else {
                    Globe(sv.map, sv.land, Modifier.fillMaxSize())
                }
                // Placed after the globe in the same Box, so it draws on top of it at the
                // top-right corner.
                Text(
                    "⛶",
                    modifier = Modifier.align(Alignment.TopEnd)
                        .background(Color.Black.copy(alpha = 0.5f))
                        .clickableNoRipple { Haptics.powerUp(); onBack() }
                        .padding(8.dp),
                    color = PyTheme.primary, style = PyType.mono(20f),
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                LegendDot(HOME_GOLD, stringResource(R.string.nodemap_legend_home))
                LegendDot(GREEN, stringResource(R.string.nodemap_legend_peers))
            }
        }
    }
}

@Composable
private fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(10.dp)) { drawCircle(color) }
        Spacer(Modifier.size(6.dp))
        Text(label, color = PyTheme.cyan.copy(alpha = 0.8f), style = PyType.mono(11f))
    }
}

@Composable
private fun Globe(data: NodeMapData?, land: List<LandRing>, modifier: Modifier) {
    /** Globe rotation in radians (yaw drives longitude, pitch tilts the
     *  poles toward/away from the viewer); pitch is clamped to ±1.35. */
    var yaw by remember { mutableDoubleStateOf(0.0) }
    var pitch by remember { mutableDoubleStateOf(0.0) }
    /** Frame clock drives the continuous auto-spin. */
    var frameNs by remember { mutableLongStateOf(0L) }
    // Each frame writes the frame clock's time into state, which redraws the canvas; the loop is
    // cancelled when Globe leaves the composition.
    LaunchedEffect(Unit) { while (true) { withFrameNanos { frameNs = it } } }
    // Auto-spin is 0.066 rad per second; after 10 s it adds 0.66 rad. frameNs is the clock's
    // absolute time, so the first frame's spin offset is generally not zero.
    val camYaw = yaw + frameNs / 1e9 * 0.066
    val camPitch = pitch.coerceIn(-1.35, 1.35)

    Canvas(modifier.pointerInput(Unit) {
        // Horizontal drag turns the globe, vertical drag tilts it.
        detectDragGestures { change, drag ->
            yaw -= drag.x * 0.008
            pitch = (pitch + drag.y * 0.008).coerceIn(-1.35, 1.35)
            // Consumed so parent layouts do not also react to the drag.
            change.consume()
        }
    }) {
        val w = size.width.toDouble()
        val h = size.height.toDouble()
        val cx = w / 2
        val cy = h / 2
        // Fits the smaller of half the width and 52% of the height, then shrinks by 6%; a 400×600
        // canvas gives min(200, 312) × 0.94 = 188 px.
        val radius = min(w * 0.5, h * 0.52) * 0.94
        // Computed once per draw and shared by every project call.
        val cp = cos(camPitch); val sp = sin(camPitch)

        /** (lon, lat) -> (sx, sy, z); z > 0 means facing the viewer.
         *  Longitude trails yaw; pitch tilts the whole sphere about x. */
        fun project(lon: Double, lat: Double): DoubleArray {
            val latR = lat * (PI / 180)
            val lonR = lon * (PI / 180) - camYaw
            val x0 = cos(latR) * sin(lonR)
            val y0 = sin(latR)
            val z0 = cos(latR) * cos(lonR)
            // Rotates about the x axis by camPitch. At pitch 0, the point lon = camYaw, lat 0
            // lands at the centre with z = 1. A positive pitch moves that point below the centre.
            val y = y0 * cp - z0 * sp
            val z = y0 * sp + z0 * cp
            // Screen y is subtracted because canvas y grows downward.
            return doubleArrayOf(cx + radius * x0, cy - radius * y, z)
        }

        // Sphere with an off-centre radial gradient.
        drawCircle(
            Brush.radialGradient(
                listOf(SPHERE0, SPHERE1),
                center = Offset((cx - radius * 0.35).toFloat(), (cy - radius * 0.4).toFloat()),
                radius = (radius * 1.6).toFloat(),
            ),
            radius = radius.toFloat(),
            center = Offset(cx.toFloat(), cy.toFloat()),
        )

        // Graticule (front hemisphere only).
        val grat = Path()
        // Latitude circles at −60, −30, 0, 30 and 60 are each sampled every 6° of longitude.
        run {
            var lat = -60.0
            while (lat <= 60.0) {
                var pen = false
                var lon = -180.0
                while (lon <= 180.0) {
                    val p = project(lon, lat)
                    // The pen lifts on any sample behind the sphere, and the next visible sample
                    // starts a new subpath. This keeps lines from being drawn across the hidden
                    // side.
                    if (p[2] > 0) {
                        if (pen) grat.lineTo(p[0].toFloat(), p[1].toFloat())
                        else { grat.moveTo(p[0].toFloat(), p[1].toFloat()); pen = true }
                    } else pen = false
                    lon += 6
                }
                lat += 30
            }
            // Meridians run every 30° from −180 to 150; 180 is left out because it is the same
            // line as −180. Each is sampled every 6° from pole to pole.
            var lon = -180.0
            while (lon < 180.0) {
                var pen = false
                var lat = -90.0
                while (lat <= 90.0) {
                    val p = project(lon, lat)
                    if (p[2] > 0) {
                        if (pen) grat.lineTo(p[0].toFloat(), p[1].toFloat())
                        else { grat.moveTo(p[0].toFloat(), p[1].toFloat()); pen = true }
                    } else pen = false
                    lat += 6
                }
                lon += 30
            }
        }
        drawPath(grat, GRAT, style = Stroke(1f))

        // Coastlines.
        val coast = Path()
        for (ring in land) {
            var pen = false
            val n = ring.lon.size
            // Thins each ring to about 60 samples: 600 points gives step 10, and fewer than 120
            // points keeps every point. The last sample is not joined back to the first. lat is
            // read at the same index i as lon.
            val step = max(1, n / 60)
            var i = 0
            while (i < n) {
                val p = project(ring.lon[i], ring.lat[i])
                if (p[2] > 0) {
                    if (pen) coast.lineTo(p[0].toFloat(), p[1].toFloat())
                    else { coast.moveTo(p[0].toFloat(), p[1].toFloat()); pen = true }
                } else pen = false
                i += step
            }
        }
        drawPath(coast, LAND_STROKE, style = Stroke(1.2f))
        // The rim is drawn after the coastlines so the sphere's edge stays crisp on top of them.
        drawCircle(LIMB, radius = radius.toFloat(), center = Offset(cx.toFloat(), cy.toFloat()),
            style = Stroke(1.5f))

        // Without map data only the empty globe is drawn, and this returns from the draw lambda
        // alone.
        val data = data ?: return@Canvas
        // Peers (every other one when there are many), each fading with
        // alpha by facing.
        val pts = data.points
        // Above 2500 points only even indexes are drawn, which halves the draw calls.
        val stride = if (pts.size > 2500) 2 else 1
        var i = 0
        while (i < pts.size) {
            val pt = pts[i]
            val p = project(pt.geo.lon, pt.geo.lat)
            if (p[2] > 0) {
                // Dots fade toward the rim. z = 0.1 gives alpha 0.29, z = 0.5 gives 0.85, and any
                // z at or above about 0.61 is fully opaque.
                val a = min(1.0, 0.15 + p[2] * 1.4).toFloat()
                // Only points whose node equals "home" get the larger gold dot.
                if (pt.node == "home") {
                    drawCircle(HOME_GOLD.copy(alpha = a),
                        radius = density * 2.4f, center = Offset(p[0].toFloat(), p[1].toFloat()))
                } else {
                    // Peer dots are capped at 24% alpha, so dense clusters read as a glow rather
                    // than solid blocks. The radius is 1.6 dp converted to pixels through density.
                    drawCircle(GREEN.copy(alpha = 0.24f * a),
                        radius = density * 1.6f, center = Offset(p[0].toFloat(), p[1].toFloat()))
                }
            }
            i += stride
        }
    }
}
