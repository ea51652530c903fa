/*
 * Builds a menu screen whose rows hand fixed route strings to the caller's onNavigate, plus a row
 * that opens another app, and ends with a tappable block. BlockEgg owns all mutable state: a tap
 * either hides a shown result or launches a coroutine that calls ApiClient.api.templateData() and
 * records a height or a failure. Until a result is shown, VoxelBlock draws an isometric cube on a
 * Canvas, with each face built by the face() extension. Once a result is shown, the cube is
 * replaced by PixelBlockDigits or by error text. The child composables take only plain values, so
 * their state lives in BlockEgg alone.
 */
package com.dalvitor.pyblock.ui.screens.more

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.net.ApiClient
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.mining.openBlakeApp
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLinkRow
import com.dalvitor.pyblock.ui.sha.ShaPage
import com.dalvitor.pyblock.ui.sha.ShaSectionLabel
import com.dalvitor.pyblock.ui.theme.PyMonoFont
import com.dalvitor.pyblock.ui.theme.PyTheme

import kotlinx.coroutines.launch

// "More" screen: a list of links to the other screens, a link to the
// BLAKE app and a block easter egg at the bottom.
@Composable
fun MoreScreen(onNavigate: (String) -> Unit) {
    // Read during composition because LocalContext.current is only available there, while the
    // onClick lambda runs later, outside composition.
    val ctx = LocalContext.current
    ShaPage(stringResource(R.string.sha_more_title)) {
        // Route strings are passed through unchanged; which screen each one opens is decided by
        // the caller of onNavigate.
        ShaLinkRow("\u25a6", stringResource(R.string.sha_more_template), onClick = { onNavigate("template") })
        ShaLinkRow("\u25e7", stringResource(R.string.sha_more_clean_blocks), onClick = { onNavigate("cleanblocks") })
        ShaLinkRow("\u2315", stringResource(R.string.sha_more_workers), onClick = { onNavigate("workers") })
        ShaLinkRow("\u25a4", stringResource(R.string.sha_more_miner_setup), onClick = { onNavigate("setup") })
        ShaLinkRow("\u2295", stringResource(R.string.sha_more_node_map), onClick = { onNavigate("nodemap") })
        ShaLinkRow("\u2726", stringResource(R.string.sha_more_academy), onClick = { onNavigate("academy") })
        ShaLinkRow("\u25ce", stringResource(R.string.sha_more_mining_address), onClick = { onNavigate("address") })
        ShaLinkRow("\u25ce", stringResource(R.string.sha_more_settings), onClick = { onNavigate("settings") })
        Spacer(Modifier.height(24.dp))
        ShaSectionLabel(stringResource(R.string.sha_more_other_apps))
        ShaLinkRow(
            "\u16d2",
            stringResource(R.string.shm_blake_get_app),
            sub = stringResource(R.string.shm_blake_get_app_hint),
            onClick = { openBlakeApp(ctx) },
        )
        Spacer(Modifier.height(34.dp))
        BlockEgg()
    }
}

// Block easter egg: tapping the block fetches the chain height and shows
// the last block number; tapping again hides it.
@Composable
private fun BlockEgg() {
    // The scope is tied to this composable, so a fetch still running when it leaves composition is
    // cancelled and writes no state.
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(false) }
    var revealed by remember { mutableStateOf(false) }
    // Holds 0 until a fetch succeeds; it is only displayed in the revealed, not-failed branch.
    var height by remember { mutableIntStateOf(0) }
    var failed by remember { mutableStateOf(false) }
    val primary = PyTheme.primary
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickableNoRipple {
                Haptics.select()
                // A tap while a result is shown only hides it; no new request is made until the
                // following tap.
                if (revealed) {
                    revealed = false
                } else {
                    loading = true
                    // The failed flag is cleared so the outcome of this fetch alone decides which
                    // branch renders afterwards.
                    failed = false
                    scope.launch {
                        // runCatching turns any thrown exception into null, so a network error and
                        // a missing response take the same failure path.
                        val aggregates = runCatching { ApiClient.api.templateData() }.getOrNull()
                        loading = false
                        // The height > 0 check keeps the shown number at zero or above.
                        if (aggregates != null && aggregates.height > 0) {
                            // The number shown is one below the reported height; for example, a
                            // reported 850001 is displayed as 850000.
                            height = aggregates.height - 1
                            revealed = true
                        } else {
                            // A failure still sets revealed, so the error text appears and the
                            // next tap hides it like a normal result.
                            failed = true
                            revealed = true
                        }
                    }
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The failed flag is tested first, because revealed is true after both success and
        // failure.
        if (revealed && failed) {
            Text(stringResource(R.string.more_connection_failed), color = PyTheme.danger, letterSpacing = 3.sp, style = Sha.mono(12f))
            Text(stringResource(R.string.more_connection_failed_detail), color = Sha.ppDim, style = Sha.mono(10f))
        } else if (revealed) {
            Text(stringResource(R.string.more_last_block), color = Sha.ppDim, letterSpacing = 3.sp, textAlign = TextAlign.Center, style = Sha.mono(10f))
            Spacer(Modifier.height(10.dp))
            PixelBlockDigits(height, primary)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.more_tap_to_hide), color = Sha.ppDim, style = Sha.mono(9f))
        } else {
            // The loading flag only changes the cube's look and adds the hashing label; it does
            // not block taps.
            VoxelBlock(primary, spinning = loading)
            if (loading) {
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.more_hashing), color = Sha.ppDim, letterSpacing = 2.sp, style = Sha.mono(10f))
            }
        }
    }
}

// Isometric block drawn from three faces with white outlines; the top
// face pulses, and the block dims while loading.
@Composable
private fun VoxelBlock(color: Color, spinning: Boolean) {
    val t = rememberInfiniteTransition(label = "egg")
    // When the block is not spinning, the start and target are both 0.7, so pulse stays fixed.
    // While it is spinning, pulse swings between 0.7 and 0.4, taking 700 ms each way.
    val pulse by t.animateFloat(
        initialValue = 0.7f, targetValue = if (spinning) 0.4f else 0.7f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "pulse",
    )

    Canvas(modifier = Modifier.size(78.dp)) {
        // Every point scales from the smaller side, so the cube fits the square canvas. For side
        // 100: r=42, ext=50 and slat=22, giving peakU (50,0), rightU (92,22), rightD (92,78),
        // peakD (50,100) and mid (50,44).
        val side = size.minDimension
        val r = side * 0.42f
        val ext = side * 0.5f
        val slat = side * 0.22f
        val cx = size.width / 2f
        val cy = size.height / 2f
        val topY = cy - ext
        val botY = cy + ext
        val upY = topY + slat
        val downY = botY - slat
        val peakU = Offset(cx, topY)
        val rightU = Offset(cx + r, upY)
        val rightD = Offset(cx + r, downY)
        val peakD = Offset(cx, botY)
        val leftD = Offset(cx - r, downY)
        val leftU = Offset(cx - r, upY)
        // inner corner where the three faces meet
        val mid = Offset(cx, topY + 2f * slat)

        // right face
        val baseA = if (spinning) 0.5f else 1f
        val lowerPoly = listOf(mid, rightU, rightD, peakD)
        // Each face is filled first, and then a 1.5 px white outline is stroked over the same
        // path.
        drawPath(lowerPoly.face(), color = color.copy(alpha = 0.45f * baseA))
        drawPath(lowerPoly.face(), color = Color.White.copy(alpha = 0.25f), style = Stroke(width = 1.5f))
        // left face
        val leftPoly = listOf(leftU, mid, peakD, leftD)
        drawPath(leftPoly.face(), color = color.copy(alpha = 0.7f * baseA))
        drawPath(leftPoly.face(), color = Color.White.copy(alpha = 0.30f), style = Stroke(width = 1.5f))
        // top face, pulsing
        val topPoly = listOf(peakU, rightU, mid, leftU)
        // The top alpha is pulse*baseA + (1-baseA). When not spinning it is pulse, a constant 0.7.
        // While spinning it is pulse*0.5+0.5, ranging from 0.7 to 0.85, so the top stays brighter
        // than the dimmed side faces.
        drawPath(topPoly.face(), color = color.copy(alpha = pulse * baseA + (1 - baseA)))
        drawPath(topPoly.face(), color = Color.White.copy(alpha = 0.5f), style = Stroke(width = 1.5f))
    }
}

/**
 * Builds a closed polygon through the points in list order, and close() joins the last point back
 * to the first. An empty list throws at index 0; every caller here passes four points.
 */
private fun List<Offset>.face(): Path = Path().apply {
    moveTo(this@face[0].x, this@face[0].y)
    this@face.drop(1).forEach { lineTo(it.x, it.y) }
    close()
}

// The block height as large bold monospace digits over an offset
// light shadow copy.
@Composable
private fun PixelBlockDigits(digit: Int, color: Color) {
    // Uses plain toString, so large heights appear without grouping separators.
    val text = digit.toString()
    Box(contentAlignment = Alignment.Center) {
        // The shadow copy is declared first so that it draws underneath, shifted 3 dp right and
        // down.
        Text(
            text,
            modifier = Modifier.offset(x = 3.dp, y = 3.dp),
            color = Color.White.copy(alpha = 0.95f),
            fontSize = 52.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = PyMonoFont.family(FontWeight.Bold),
            letterSpacing = 4.sp,
        )
        // Same size, weight, family and spacing as the shadow, so both copies have identical glyph
        // positions and differ only by the offset.
        Text(
            text,
            color = color,
            fontSize = 52.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = PyMonoFont.family(FontWeight.Bold),
            letterSpacing = 4.sp,
        )
    }
}
