/*
 * Gives clickable elements no visual press feedback, in three overloads that each wrap `clickable`
 * inside `composed`. The labelled overloads also mark the element as a button and announce the
 * label, and the last one adds a selected flag.
 */
package com.dalvitor.pyblock.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics

/**
 * Drop-in replacement for `Modifier.clickable`, but without the default Material ripple indication.
 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = composed {
    // `composed` makes `remember` legal here, so each modified element keeps one interaction
    // source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // Passing a null indication is what drops the ripple, while presses are still routed through
    // the remembered source.
    this.clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}

/**
 * Drop-in replacement for `Modifier.clickable` with accessibility label, but without ripple indication.
 */
fun Modifier.clickableNoRipple(label: String, onClick: () -> Unit): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    val base = this.clickable(
        interactionSource = interactionSource,
        indication = null,
        role = Role.Button,
        onClickLabel = label,
        onClick = onClick,
    )
    // The label also becomes the content description, so screen readers announce it even when the
    // element shows no text.
    base.semantics {
        contentDescription = label
    }
}

/**
 * Like the labelled variant, but also exposes the [selected] state to accessibility services.
 */
fun Modifier.clickableNoRipple(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    val base = this.clickable(
        interactionSource = interactionSource,
        indication = null,
        role = Role.Button,
        onClickLabel = label,
        onClick = onClick,
    )
    base.semantics {
        contentDescription = label
        // `this.` is needed because the `selected` parameter shadows the semantics property of the
        // same name.
        this.selected = selected
    }
}
