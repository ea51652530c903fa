package com.dalvitor.pyblock.ui.screens.wallet

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.store.HideAmounts
import com.dalvitor.pyblock.data.wallet.WalletEvents
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.theme.PyTheme

// Formats a sats amount with grouping and masks it when amounts are hidden.
private fun hidden(sats: Long): String = HideAmounts.hide("%,d".format(sats))

// Header status row: the latest wallet event, or the expandable status dot with count and sync spinner.
@Composable
private fun WalletEventItem(label: String, expanded: MutableState<Boolean>,
                            dotColor: Color, count: Int, pending: List<*>,
                            busy: Boolean, animScope: AnimatedContentScope,
                            event: WalletEvents.Event?) {
    // A live event replaces the status dot, so the row cannot be tapped while an event is shown.
    if (event != null) {
        // live event: glyph and message on a single mono line
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both when expressions have no else branch, so adding a new event kind will not
            // compile until it gets a tone and a message.
            val tone = when (event.kind) {
                is WalletEvents.Kind.Received, is WalletEvents.Kind.Matured -> Sha.ok
                is WalletEvents.Kind.Confirmed -> PyTheme.value
                is WalletEvents.Kind.NotSent -> Sha.warn
            }
            val msg = when (event.kind) {
                is WalletEvents.Kind.Received -> stringResource(R.string.event_received, HideAmounts.hide("%,d".format(event.kind.sats)))
                is WalletEvents.Kind.Confirmed -> stringResource(R.string.event_confirmed, HideAmounts.hide("%,d".format(event.kind.sats)))
                is WalletEvents.Kind.Matured -> stringResource(R.string.event_matured, HideAmounts.hide("%,d".format(event.kind.sats)))
                is WalletEvents.Kind.NotSent -> stringResource(R.string.event_not_sent, HideAmounts.hide("%,d".format(event.kind.sats)))
            }
            ShaLine(event.glyph, Sha.mono(9f, FontWeight.ExtraBold), tone)
            Spacer(Modifier.width(6.dp))
            ShaLine(msg, Sha.mono(8f, FontWeight.ExtraBold), tone, letterSpacing = 1.sp, fraction = 0.8f)
        }
    } else {
    val toggle = { Haptics.tap(); expanded.value = !expanded.value }
    Row(
        modifier = Modifier.heightIn(min = 28.dp).clickableNoRipple(label, toggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).background(dotColor, CircleShape))
        // The count appears only when it is positive; zero hides it and its spacer.
        if (count > 0) {
            Spacer(Modifier.width(6.dp))
            Text("$count", color = Sha.ppDim, softWrap = false, maxLines = 1,
                 style = Sha.mono(9f, FontWeight.Bold))
        }
        Spacer(Modifier.width(6.dp))
        // The spinner shows only while something is pending and no other work is marked busy.
        val spinning = pending.isNotEmpty() && !busy
        // The transition runs on every composition, even when the glyph is hidden. The rotation is
        // read inside graphicsLayer, so each frame redraws without recomposing.
        val spin by rememberInfiniteTransition(label = "sync").animateFloat(
            initialValue = 0f, targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing)),
            label = "spin"
        )
        // A fixed 12dp slot keeps the row the same width whether or not the spinner is drawn.
        Box(Modifier.width(12.dp), contentAlignment = Alignment.TopStart) {
            if (spinning) Text("⟳",
                               modifier = Modifier.graphicsLayer { rotationZ = spin },
                               color = Sha.pp, style = Sha.mono(9f))
        }
    }
    }
}

private fun cycleBalanceUnit(currentUnit: Int, usdPerBtc: String?, prefs: SharedPreferences,
                             unit: MutableIntState) {
    Haptics.tap()
    // Cycles the unit 0 → 1 → 2 → 0. With no USD rate, unit 2 is skipped, so from 1 the next unit
    // is 0 instead of 2.
    var next = (currentUnit + 1) % 3
    if (next == 2 && usdPerBtc == null) next = 0
    // State is updated first so the balance redraws at once. apply() writes the preference
    // asynchronously under "home_balance_unit".
    unit.intValue = next
    prefs.edit().putInt("home_balance_unit", next).apply()
}
