/*
 * Shows a full-screen celebration for a sent or received transaction and then calls onDone. One
 * LaunchedEffect drives four Animatables in parallel: flash tints the background, scale and
 * titleAlpha bring in the centred title and amount, and progress moves the particles. After a
 * fixed delay the title fades out and onDone runs, about two seconds after the overlay first
 * enters composition.
 */
package com.dalvitor.pyblock.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.sha.ShaMark
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import java.text.NumberFormat
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TxCelebrationOverlay(outgoing: Boolean, amount: Long, onDone: () -> Unit) {
    val color = if (outgoing) PyTheme.magenta else PyTheme.primary
    val title = stringResource(if (outgoing) R.string.wallet_celebrate_sent else R.string.wallet_celebrate_received)
    // The amount is grouped in the default locale before going into the string resource, so
    // 1234567 shows as "1,234,567" in an English locale.
    val amountText = stringResource(
        if (outgoing) R.string.wallet_celebrate_amount_out else R.string.wallet_celebrate_amount_in,
        NumberFormat.getIntegerInstance().format(amount)
    )

    val flash = remember { Animatable(0f) }
    val scale = remember { Animatable(0.6f) }
    val titleAlpha = remember { Animatable(0f) }
    val progress = remember { Animatable(0f) }

    // particulas geradas uma vez (estaveis entre recomposicoes)
    val particles = remember {
        // Particles are built inside remember, so their random values stay the same across
        // recompositions. Each particle gets x in 0.05..0.95, size in 16..34, delay in 0..0.35 and
        // duration in 0.9..1.6, all measured on the 0..1 progress scale.
        List(18) {
            Particle(
                x = Random.nextFloat() * 0.9f + 0.05f,   // 5%..95% da largura
                size = 16f + Random.nextFloat() * 18f,
                delay = Random.nextFloat() * 0.35f,
                duration = 0.9f + Random.nextFloat() * 0.7f
            )
        }
    }

    // The Unit key runs this effect only once while the overlay is shown. The launched animations
    // run at the same time as the delay below.
    LaunchedEffect(Unit) {
        launch {
            // The flash rises to 18% alpha in 180 ms and then fades out over 900 ms, so it is gone
            // after about 1080 ms.
            flash.animateTo(0.18f, tween(180))
            flash.animateTo(0f, tween(900))
        }
        launch { scale.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 200f)) }
        launch { titleAlpha.animateTo(1f, tween(200)) }
        launch { progress.animateTo(1f, tween(1600, easing = LinearEasing)) }
        // This delay is 1700 ms, so progress, which takes 1600 ms, has already reached 1 when the
        // title starts its 300 ms fade.
        delay(1700)
        titleAlpha.animateTo(0f, tween(300))
        onDone()
    }

    BoxWithConstraints(Modifier.fillMaxSize().clickableNoRipple {}) {
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()

        // flash de cor
        Box(
            Modifier
                .fillMaxSize()
                .background(color.copy(alpha = flash.value))
        )

        // particulas subindo (enviado) / descendo (recebido)
        particles.forEach { p ->
            val t = ((progress.value - p.delay) / p.duration).coerceIn(0f, 1f)
            // Particles start and end 40 px past the edge, so they enter and leave off-screen.
            // With h = 1000, an outgoing particle at t = 0.5 is at y = 500.
            val startY = if (outgoing) h + 40f else -40f
            val endY = if (outgoing) -40f else h + 40f
            val y = startY + (endY - startY) * t
            ShaMark(
                color = color.copy(alpha = (1f - t) * 0.9f),
                size = p.size.dp,
                modifier = Modifier.graphicsLayer {
                    translationX = p.x * w - p.size
                    translationY = y
                }
            )
        }

        // titulo central
        Column(
            Modifier
                .align(Alignment.Center)
                .graphicsLayer {
                    // The damping ratio of 0.55 makes the spring overshoot past 1 before it
                    // settles at full size.
                    scaleX = scale.value
                    scaleY = scale.value
                    alpha = titleAlpha.value
                },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                title,
                style = PyType.mono(30f),
                color = color,
                letterSpacing = 2.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text(
                amountText,
                style = PyType.mono(22f),
                color = PyTheme.yellow,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * delay and duration are fractions of progress. With delay 0.35 and duration 1.6, t only reaches
 * about 0.41 when progress ends.
 */
private data class Particle(
    val x: Float,
    val size: Float,
    val delay: Float,
    val duration: Float,
)
