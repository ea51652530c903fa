package com.dalvitor.pyblock.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

import com.dalvitor.pyblock.data.store.ArcadeStore

/**
 * Animates changes to [text] with a vertical odometer-like slide.
 */
@Composable
fun OdometerText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // With visuals off, render plain text and return before AnimatedContent, so no transition
    // runs.
    if (!ArcadeStore.visualsEnabled) {
        Text(
            text = text,
            style = style,
            color = color,
            maxLines = 1,
            modifier = modifier,
        )
        return
    }

    // A transition starts only when the string changes. New text enters from half its height below
    // while old text exits upward by half; for 40 px text, from +20 and to -20, all over 360 ms.
    AnimatedContent(
        targetState = text,
        transitionSpec = {
            (
                fadeIn(tween(durationMillis = 360)) +
                    slideInVertically(tween(durationMillis = 360), initialOffsetY = { it / 2 })
                ) togetherWith
                (
                    fadeOut(tween(durationMillis = 360)) +
                        slideOutVertically(tween(durationMillis = 360), targetOffsetY = { -it / 2 })
                    )
        },
        label = "odometer",
    ) { t ->
        Text(
            text = t,
            style = style,
            color = color,
            maxLines = 1,
        )
    }
}
