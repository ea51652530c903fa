/*
 * Shows a full-screen upgrade dialog that can open with a card explaining which locked feature the
 * user tried to use, followed by the shared Pro offer. The dialog reads `context.gate`; when it is
 * present, the card shows a headline from gateReason and a subline from gateDetail, then
 * ProSection is drawn with the same context. Three `when` expressions with no `else` branch map
 * each TierGate to a localized string, so every TierGate value needs a case in all three. Some
 * strings take format arguments counted at composition time from PyPalettes.all and
 * Academy.lessons.
 */
package com.dalvitor.pyblock.ui.screens.pro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.LockGlyph
import com.dalvitor.pyblock.ui.screens.academy.Academy
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaPageHeader
import com.dalvitor.pyblock.ui.sha.shaCard
import com.dalvitor.pyblock.ui.theme.PyPalettes

/**
 * Full-screen upgrade dialog framed around the gated feature the user hit,
 * followed by [ProSection]. Reason copy is keyed by [TierGate].
 */
@Composable
fun ContextualPaywall(context: PaywallContext, onDismiss: () -> Unit) {
    // With the platform default width turned off, the dialog is not held to the narrow standard
    // dialog width, so the content below can fill the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Paints Sha.bg across the whole dialog area so the screen behind it does not show
        // through.
        Box(Modifier.fillMaxSize().background(Sha.bg)) {
            // verticalScroll comes before padding, so the 20dp padding is inside the scrolled
            // content and scrolls with it instead of staying fixed at the edges.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            ) {
                // The header's back action plays a haptic tap and then calls the same onDismiss
                // that the system dismiss request uses.
                ShaPageHeader(title = stringResource(R.string.paywall_upgrade), onBack = { Haptics.tap(); onDismiss() })

                // With a null gate, the card and its trailing spacer are skipped and only
                // ProSection is shown.
                context.gate?.let { gate ->
                    Row(Modifier.fillMaxWidth().shaCard(12.dp), verticalAlignment = Alignment.Top) {
                        LockGlyph(Sha.pp, 15.dp)
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) gives the text column the width left after the glyph and
                        // spacer, so long reason text wraps instead of pushing the row wider.
                        Column(Modifier.weight(1f)) {
                            Text(gateReason(gate), style = Sha.mono(13f, FontWeight.ExtraBold), color = Sha.hero)
                            Spacer(Modifier.height(4.dp))
                            Text(gateDetail(gate), style = Sha.mono(10f), color = Sha.ppDim)
                        }
                    }
                    // This spacer sits inside the `let`, so the 16dp gap exists only when the card
                    // is shown.
                    Spacer(Modifier.height(16.dp))
                }

                // ProSection receives the whole context, not just the gate, and is shown whether
                // or not a gate is present.
                ProSection(context = context)
            }
        }
    }
}

/** What the tier unlocks for the given gate. */
@Composable
fun gateBenefit(g: TierGate): String = when (g) {
    TierGate.LONG_CHARTS -> stringResource(R.string.gate_charts_benefit)
    TierGate.HANDLE -> stringResource(R.string.gate_handle_benefit, "me.handles.example", 4, 20)
    TierGate.NAME_COLOR -> stringResource(R.string.gate_name_color_benefit)
    TierGate.STICKERS_PRO -> stringResource(R.string.gate_stickers_pro_benefit)
    // Arguments are passed as 5 then 2 here, but gateDetail passes 2 then 5, so each string's
    // placeholders must follow the order used at its own call.
    TierGate.VOICE_LONG -> stringResource(R.string.gate_voice_benefit, 5, 2)
    TierGate.THEMES -> stringResource(R.string.gate_themes_benefit, PyPalettes.all.size)
    // Passes the total lesson count, then the non-premium count; for 10 lessons with 3 free, the
    // string gets (10, 3).
    TierGate.ACADEMY -> stringResource(R.string.gate_academy_benefit, Academy.lessons.size, Academy.lessons.count { !it.premium })
    TierGate.LOUNGE -> stringResource(R.string.gate_lounge_benefit)
    TierGate.STICKERS_WHALE -> stringResource(R.string.gate_stickers_whale_benefit)
    TierGate.SHORT_HANDLE -> stringResource(R.string.gate_short_handle_benefit, 3)
    TierGate.SKINS -> stringResource(R.string.gate_skins_benefit)
    TierGate.RIG_WATCH -> stringResource(R.string.gate_rig_watch_benefit)
}

/**
 * Gives the bold headline of the paywall card.
 */
@Composable
fun gateReason(g: TierGate): String = when (g) {
    TierGate.LONG_CHARTS -> stringResource(R.string.gate_charts_reason)
    TierGate.HANDLE -> stringResource(R.string.gate_handle_reason)
    TierGate.NAME_COLOR -> stringResource(R.string.gate_name_color_reason)
    TierGate.STICKERS_PRO -> stringResource(R.string.gate_stickers_pro_reason)
    TierGate.VOICE_LONG -> stringResource(R.string.gate_voice_reason)
    TierGate.THEMES -> stringResource(R.string.gate_themes_reason)
    TierGate.ACADEMY -> stringResource(R.string.gate_academy_reason)
    TierGate.LOUNGE -> stringResource(R.string.gate_lounge_reason)
    TierGate.STICKERS_WHALE -> stringResource(R.string.gate_stickers_whale_reason)
    TierGate.SHORT_HANDLE -> stringResource(R.string.gate_short_handle_reason)
    TierGate.SKINS -> stringResource(R.string.gate_skins_reason)
    TierGate.RIG_WATCH -> stringResource(R.string.gate_rig_watch_reason)
}

/**
 * Gives the smaller dim line under the headline in the paywall card.
 */
@Composable
fun gateDetail(g: TierGate): String = when (g) {
    TierGate.LONG_CHARTS -> stringResource(R.string.gate_charts_detail)
    TierGate.HANDLE -> stringResource(R.string.gate_handle_detail, "me.handles.example")
    TierGate.NAME_COLOR -> stringResource(R.string.gate_name_color_detail)
    TierGate.STICKERS_PRO -> stringResource(R.string.gate_stickers_pro_detail)
    TierGate.VOICE_LONG -> stringResource(R.string.gate_voice_detail, 2, 5)
    TierGate.THEMES -> stringResource(R.string.gate_themes_detail, PyPalettes.all.size)
    // Passes the arguments in the reverse order of gateBenefit, free count first; for 10 lessons
    // with 3 free, the string gets (3, 10).
    TierGate.ACADEMY -> stringResource(R.string.gate_academy_detail, Academy.lessons.count { !it.premium }, Academy.lessons.size)
    TierGate.LOUNGE -> stringResource(R.string.gate_lounge_detail)
    TierGate.STICKERS_WHALE -> stringResource(R.string.gate_stickers_whale_detail)
    TierGate.SHORT_HANDLE -> stringResource(R.string.gate_short_handle_detail, 3)
    TierGate.SKINS -> stringResource(R.string.gate_skins_detail)
    TierGate.RIG_WATCH -> stringResource(R.string.gate_rig_watch_detail)
}
