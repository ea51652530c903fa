/*
 * Draws an indeterminate progress strip. An infinite transition moves a 2dp bar, 30% of the
 * container's width, from the left edge to the right edge and back, taking 900 ms each way.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.theme.PyTheme

/**
 * Offset is maxWidth * 0.7 * x, so at x = 1 the bar's 30% width ends exactly at the right edge.
 * For example, in a 200dp box the bar is 60dp wide and travels from 0dp to 140dp. The lambda needs
 * BoxWithConstraintsScope to read maxWidth.
 */
internal val pendingBar: @Composable BoxWithConstraintsScope.() -> Unit = {
    // Pending bar — slides left↔right across the box.
    val transition = rememberInfiniteTransition(label = "pending")
    val x by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "bar",
    )
    val width = maxWidth * 0.3f
    Box(
        Modifier
            .offset(x = maxWidth * 0.7f * x, y = 0.dp)
            .width(width)
            .height(2.dp)
            .background(PyTheme.primary, PyBox),
    )
}
