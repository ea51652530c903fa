/*
 * Supplies the composable bodies of several Settings sections, each a lambda run inside a
 * ColumnScope. The switch sections share one pattern. A remembered local state is seeded once from
 * a global setting. The row's click flips that state, then writes the flipped value back to the
 * setting. Because remember keeps its first value across recompositions, a change made to the
 * setting elsewhere is not shown until the section leaves and re-enters composition.
 */
package com.dalvitor.pyblock.ui.sha

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.store.ArcadeStore
import com.dalvitor.pyblock.data.store.PayJoinFeature
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx
import com.dalvitor.pyblock.ui.mesh.MeshSettingsRows
import com.dalvitor.pyblock.ui.screens.chat.StayingSafeList

/** Section bodies of the Settings pages. */
internal object ComposableSingletonsShaSettings {
    /**
     * Delegates the whole body to StayingSafeList, so this section adds no rows of its own.
     */
    @Suppress("unused")
    val stayingSafeSection: @Composable ColumnScope.() -> Unit = { StayingSafeList() }

    /** Display help, then the arcade visuals, haptics and sound switches. */
    @Suppress("unused")
    val displaySection: @Composable ColumnScope.() -> Unit = {
        ShaNote(stringResource(R.string.settings_display_help))
        SetDivider()
        var visuals by remember { mutableStateOf(ArcadeStore.visualsEnabled) }
        ShaSwitchRow(stringResource(R.string.settings_arcade_visuals), null, visuals) {
            // The state is flipped before it is stored, so setVisuals gets the new value: if
            // visuals was true, it becomes false and setVisuals(false) follows.
            visuals = !visuals
            ArcadeStore.setVisuals(visuals)
        }
        SetDivider()
        var haptics by remember { mutableStateOf(Haptics.enabled) }
        ShaSwitchRow(stringResource(R.string.settings_haptics), null, haptics) {
            haptics = !haptics
            // Enabled is written before the select call below, so the feedback tick comes after
            // the new setting is stored.
            Haptics.enabled = haptics
            // Give a tick of feedback when turned on.
            if (haptics) Haptics.select()
        }
        SetDivider()
        var sound by remember { mutableStateOf(Sfx.enabled) }
        ShaSwitchRow(stringResource(R.string.settings_sound), null, sound) {
            sound = !sound
            Sfx.enabled = sound
            // The sound plays only when switching on, matching the haptics row above.
            if (sound) Sfx.select()
        }
    }

    /**
     * The title and subtitle are literal strings, not resources, and maxLines = 4 leaves room for
     * the long subtitle.
     */
    @Suppress("unused")
    val payJoinSection: @Composable ColumnScope.() -> Unit = {
        var enabled by remember { mutableStateOf(PayJoinFeature.enabled) }
        ShaSwitchRow(
            "Collaborative Send (beta)",
            "Experimental. Pay a PyBLOCK contact together \u2014 you both add a coin to one on-chain transaction, a more private way to pay. Dev builds only.",
            enabled,
            maxLines = 4,
        ) {
            enabled = !enabled
            // Same flip-then-store order as the display switches: PayJoinFeature.set receives the
            // value the switch now shows.
            PayJoinFeature.set(enabled)
        }
    }

    @Suppress("unused")
    val meshSection: @Composable ColumnScope.() -> Unit = { MeshSettingsRows() }
}
