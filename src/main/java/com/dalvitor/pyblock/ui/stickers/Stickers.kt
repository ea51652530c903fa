package com.dalvitor.pyblock.ui.stickers

import android.animation.ValueAnimator
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chat.StickerCatalog
import com.dalvitor.pyblock.data.chat.StickerCode
import com.dalvitor.pyblock.data.chat.StickerID
import com.dalvitor.pyblock.data.chat.StickerRef
import androidx.compose.runtime.withFrameMillis

/** Composition-local switch read by [StickerView]; when false, stickers keep their clock stopped.
 *  Defaults to live. */
val LocalStickersLive: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/** True when the system has animators disabled (e.g. Remove animations). */
fun animationsRemoved(): Boolean = !ValueAnimator.areAnimatorsEnabled()

@Composable
fun StickerView(
    sticker: StickerRef,
    animated: Boolean = true,
    size: Dp = 120.dp,
    seed: String? = null,
    modifier: Modifier = Modifier,
    fps: Int = 30,
) {
    val context = LocalContext.current
    val live = LocalStickersLive.current
    val gate = LocalLifecycleOwner.current
    // Collecting the state recomposes on lifecycle changes, so the clock stops and restarts with
    // the owner.
    val lifecycleState = gate.lifecycle.currentStateFlow.collectAsState()
    // Motion is drawn only when requested and the system still allows animations; the clock
    // additionally needs the local switch on and the owner at least RESUMED.
    val playing = animated && !animationsRemoved()
    // When playing but not animating, the canvas keeps the last clock value and freezes mid-motion
    // instead of jumping to the still frame.
    val animating = playing && live && lifecycleState.value.isAtLeast(Lifecycle.State.RESUMED)
    // Keyed on the sticker, so a new sticker starts from its own still frame.
    val ownTime = remember(sticker) { mutableDoubleStateOf(sticker.stillTime) }
    // Restarts whenever animating or fps changes; when animating is false the clock holds its
    // value.
    LaunchedEffect(animating, fps) {
        if (!animating) return@LaunchedEffect
        // Step the clock at most `fps` times per second (capped at 30).
        val frameMs = 1000L / fps.coerceIn(1, 30) - 1L
        // Starting at 0 means the first frame always updates the clock.
        var last = 0L
        while (true) {
            withFrameMillis { t ->
                if (t - last >= frameMs) {
                    last = t
                    // Uses wall-clock seconds rather than frame time, so the pose depends on the
                    // time of day and not on when the view appeared.
                    ownTime.doubleValue = System.currentTimeMillis() / 1000.0
                }
            }
        }
    }
    val mine = if (sticker.usesRobot) {
        val s = seed ?: StickerSeed.mine(context)
        // Rebuilt only when the seed string changes.
        remember(s) { RobotSpec.of(s) }
    } else null
    val textMeasurer = rememberTextMeasurer()
    val description = stringResource(R.string.stk_sticker) + " · " + sticker.label
    Canvas(
        modifier
            .size(size)
            .semantics {
                contentDescription = description
            }
    ) {
        // Without motion the sticker draws its still frame.
        val t = if (playing) ownTime.doubleValue else sticker.stillTime
        when (sticker) {
            is StickerRef.Coded -> StickerArt.draw(this, sticker.sticker, t, mine, textMeasurer, sticker.brand)
            is StickerRef.Scene -> StickerSceneRender.draw(this, sticker.scene, t, mine)
        }
    }
}

/** Parse a chat message body into a [StickerCode], or null if it isn't a sticker. */
fun stickerOf(text: String): StickerCode? = StickerID.parse(text)

/** The preview line for a sticker message body, or null if the body isn't a sticker. */
@Composable
fun stickerPreview(text: String): String? {
    val wire = StickerCatalog.parseWire(text) ?: return null
    // The preview shows the brand rune and not the sticker's label.
    return stringResource(R.string.stk_sticker) + " · " + wire.brand.rune
}

/** Render an incoming sticker message at chat size; the optional seed is handed to robot stickers. */
@Composable
fun StickerMessage(code: StickerCode, seed: String?, modifier: Modifier = Modifier) {
    StickerView(code.id, animated = code.animated, size = 120.dp, seed = seed, modifier = modifier)
}
