/*
 * Turns wallet coins and the current send form into a privacy reading, then draws that reading as
 * a collapsible card. privacyScope narrows the usable coins to the plan's wallet, and
 * privacyOrigin tags each coin's source. readSendPrivacy builds PrivacyScore inputs from that
 * scope and calls PrivacyScore.assess, and it may re-score against the inputs the built PSBT
 * actually used. SendPrivacyCard shows the band, a ten-block gauge and either the factor bullets
 * or an on-device AI note. When a better selection passes the caller's canUse check, the card
 * offers it and hands the chosen keys back through onUseSelection.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.assistant.AssistantFeature
import com.dalvitor.pyblock.data.assistant.AssistantPrefs
import com.dalvitor.pyblock.data.assistant.AssistantState
import com.dalvitor.pyblock.data.assistant.LocalAssistant
import com.dalvitor.pyblock.data.assistant.SendNote
import com.dalvitor.pyblock.data.assistant.SendNoteRequest
import com.dalvitor.pyblock.data.wallet.PrivacyScore
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.data.wallet.SentRecord
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.Sha

import kotlinx.coroutines.delay

/** Map one UTXO to the scorer's PrivacyScore.Origin: PayNym inbox coins keep their tag; coinbase is checked
 *  next; otherwise a UTXO from a txid we sent is change, else a direct external receipt. */
fun privacyOrigin(u: UtxoInfo, walletLabel: String, ourTxids: Set<String>): PrivacyScore.Origin =
    when {
        // The wallet-label prefix is tested first, so a coin in a wallet labelled this way counts
        // as PAYNYM even if it is coinbase or came from one of our own txids.
        walletLabel.startsWith("PayNym ←") -> PrivacyScore.Origin.PAYNYM
        // Coinbase is checked before the change test, so a coinbase output is never reported as
        // change.
        u.isCoinbase -> PrivacyScore.Origin.COINBASE
        // ourTxids holds the txids of recorded sends, so any output of a transaction we sent is
        // treated as change.
        ourTxids.contains(u.txid) -> PrivacyScore.Origin.CHANGE
        else -> PrivacyScore.Origin.DIRECT
    }

/** The coins this send can draw from: the resolved plan's wallet, minus PayJoin-held, frozen and
 *  immature coins. Empty when the plan names no wallet. */
fun privacyScope(
    usable: List<UtxoInfo>,
    plan: SendMath.Plan,
    payJoinHeld: Set<String>,
): List<UtxoInfo> {
    // A Coins plan takes its wallet from the first coin only. A None plan, or a Coins plan with no
    // coins, gives null and so an empty scope.
    val wid = when (plan) {
        is SendMath.Plan.Single -> plan.walletId
        is SendMath.Plan.Coins -> plan.coins.firstOrNull()?.walletId
        SendMath.Plan.None -> null
    } ?: return emptyList()
    // The filter drops coins held for PayJoin (matched by key), frozen coins and immature coins;
    // coins from every other wallet are dropped as well.
    return usable.filter { it.walletId == wid && it.key !in payJoinHeld && !it.frozen && !it.immature }
}

/** Assemble + score the send-time privacy reading. `scope` = usable coins this send can draw; `plan` = the
 *  resolved coin plan; `builtInputs` = the PSBT's actual input keys (shape hint). */
fun readSendPrivacy(
    scope: List<UtxoInfo>,
    walletLabels: Map<String, String>,
    plan: SendMath.Plan,
    builtInputs: List<String>?,
    to: String,
    isPaynym: Boolean,
    ownAddresses: Set<String>,
    sent: Collection<SentRecord>,
    isContact: (String) -> Boolean,
    sendMax: Boolean,
    amountSats: Long,
    feeRate: Long?,
): PrivacyScore.Reading? {
    // A null result means there is nothing to show yet; the empty-scope check below gives null for
    // the same reason.
    if (feeRate == null) return null  // too early to build (no fee yet)
    if (scope.isEmpty()) return null
    // A set gives privacyOrigin a constant-time membership test for each coin.
    val ours = sent.map { it.txid }.toSet()
    // Each coin is identified by its key and grouped by address, falling back to walletId when the
    // address is empty. The label from walletLabels takes precedence over the coin's own label.
    val coins = scope.map { u ->
        PrivacyScore.Coin(u.key, u.valueSats, u.address.ifEmpty { u.walletId }, privacyOrigin(u, walletLabels[u.walletId] ?: u.walletLabel, ours))
    }
    // A PayNym recipient is never also flagged as a repeat recipient or a contact.
    val dest = PrivacyScore.Dest(
        false,
        to in ownAddresses,
        isPaynym,
        !isPaynym && sent.any { it.recipient == to },
        !isPaynym && isContact(to),
    )
    // Only the selection varies between the scoring calls below, so the coins, amount, fee rate
    // and destination flags stay identical across them.
    fun input(selection: List<String>?) =
        PrivacyScore.Input(coins, amountSats, sendMax, feeRate, selection, dest, false)

    // A Coins plan means the user fixed the inputs, so those keys are scored as given and the
    // result is returned directly, even when it is null.
    val intended = (plan as? SendMath.Plan.Coins)?.coins?.map { it.key }
    if (intended != null) {
        return PrivacyScore.assess(input(intended))
    }
    // A null selection lets the scorer simulate its own pick; if that gives no reading, the whole
    // result is null.
    var reading = PrivacyScore.assess(input(null)) ?: return null
    // No intended selection: score the built PSBT's inputs when they differ from the simulated pick
    // and every one of them is a scoreable coin.
    val selection = builtInputs?.takeIf {
        // Example: built [a,b] against a simulated pick of [b,a] is the same set, so no re-score
        // happens. Built [a,c] where c is not in scope is rejected, because c could not be scored.
        it.isNotEmpty() &&
            it.toSet() != reading.now.selection.toSet() &&
            it.all { k -> coins.any { c -> c.id == k } }
    }
    if (selection != null) {
        // If this re-score returns null, the simulated reading is kept unchanged.
        val shape = PrivacyScore.assess(input(selection))
        if (shape != null) {
            // Keep the simulated "better" pick only when it beats the built shape with a different set.
            val better = reading.better?.takeIf { b ->
                b.score.score > shape.now.score.score && b.selection.toSet() != shape.now.selection.toSet()
            }
            // The built shape becomes the current reading. Example: a better score of 80 against a
            // shape score of 75, with a different set, is kept; at 75 it would be dropped, because
            // it must be strictly higher.
            reading = PrivacyScore.Reading(shape.now, better)
        }
    }
    return reading
}

// ── UI ────────────────────────────────────────────────────────────────────────

@Composable
fun SendPrivacyCard(
    reading: PrivacyScore.Reading,
    canUse: (List<String>) -> Boolean,
    onUseSelection: (List<String>) -> Unit,
) {
    // The band alone picks the accent used for the border, gauge and summary text.
    val score = reading.now.score
    val accent = when (score.band) {
        PrivacyScore.Band.GOOD -> Sha.ok
        PrivacyScore.Band.FAIR -> Sha.warn
        PrivacyScore.Band.POOR -> Sha.danger
    }
    // Keying on the band resets the state whenever the band changes. The card opens expanded for
    // FAIR and POOR, and collapsed for GOOD.
    var expanded by remember(score.band) { mutableStateOf(score.band != PrivacyScore.Band.GOOD) }

    val bandText = stringResource(bandRes(score.band))
    val headerText = stringResource(R.string.ps_title)
    // On-device AI explanation of the reading.
    val aiOn by AssistantPrefs.sendAi.collectAsState()
    val aiAvailable by LocalAssistant.availability.collectAsState()
    // data is rebuilt only when the reading changes. Because note is keyed on data, a new reading
    // clears any stale note back to null.
    val data = remember(reading) { PrivacyScore.dataBlock(reading) }
    var note by remember(data) { mutableStateOf<SendNote?>(null) }
    // Warm the model while the user composes.
    LaunchedEffect(Unit) {
        // A Unit key runs the prewarm once each time the card enters composition, not on every
        // recomposition.
        LocalAssistant.prewarm(AssistantFeature.SEND_NOTE)
    }
    // The note is requested only when the feature is ready and no factor is OTHER_SPACE.
    val showNote = aiOn && aiAvailable == AssistantState.Ready &&
        LocalAssistant.ready(AssistantFeature.SEND_NOTE) &&
        score.factors.none { it.code == PrivacyScore.Code.OTHER_SPACE }
    if (showNote) {
        // Keying on data cancels a pending request when the data changes, so only data that stays
        // unchanged for the full delay reaches explainSend. If showNote turns false, the effect
        // leaves composition and is cancelled.
        LaunchedEffect(data) {
            // Debounce typing bursts before spending a model call.
            delay(500)
            note = LocalAssistant.explainSend(SendNoteRequest(data))
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, accent.copy(alpha = 0.5f), Sha.shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: tap to expand / collapse (collapsed summary = band + score).
        Row(
            Modifier.fillMaxWidth().heightIn(min = 32.dp).clickableNoRipple(headerText) { Haptics.tap(); expanded = !expanded },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ShaLine(
                headerText, Sha.mono(9f, FontWeight.ExtraBold), Sha.faint,
                modifier = Modifier.weight(1f), letterSpacing = 2.sp,
            )
            // Grade strip: 10-block gauge in the band colour on a dimmed track.
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                // Round the score to the nearest block.
                val filled = (score.score + 5) / 10
                // Rounding example: a score of 74 gives (74+5)/10 = 7 lit blocks, 75 gives 8, and
                // 100 lights all ten. Blocks whose index is below filled take the accent.
                repeat(10) { i ->
                    Box(
                        Modifier.size(6.dp).background(if (i < filled) accent else Sha.ppDim.copy(alpha = 0.25f)),
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // Shown in both states, so a collapsed card still carries the band and the numeric
            // score.
            ShaLine("$bandText · ${score.score}", Sha.mono(10f, FontWeight.ExtraBold), accent)
            Spacer(Modifier.width(6.dp))
            ShaLine(if (expanded) "−" else "+", Sha.mono(12f, FontWeight.ExtraBold), Sha.ppDim)
        }

        if (expanded) {
            Spacer(Modifier.height(6.dp))
            // An AI note replaces the deterministic bullets.
            val shownNote = if (showNote) note else null
            // While the note is still pending, or explainSend returned null, the factor bullets
            // are shown instead.
            if (shownNote != null) {
                Text(shownNote.headline, color = Sha.fg, style = Sha.mono(9f, FontWeight.ExtraBold))
                Spacer(Modifier.height(4.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    shownNote.points.forEach { Bullet(it, dim = false, dot = Sha.ppDim) }
                }
                Spacer(Modifier.height(4.dp))
                // Labels the bullets above as model-generated rather than scorer output.
                Text(stringResource(R.string.ps_ai_label), color = Sha.faint, style = Sha.mono(7f))
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    // Good factors get a dimmed text colour and an ok dot; every other factor gets
                    // a warn dot at full colour.
                    score.factors.forEach { f ->
                        Bullet(factorText(f), dim = f.good, dot = if (f.good) Sha.ok else Sha.warn)
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            // Shown under either the AI note or the factor list whenever the card is expanded.
            Text(stringResource(R.string.ps_estimate_note), color = Sha.faint, style = Sha.mono(7f))

            // One-tap "use best" — only offered when the recommended selection is usable here.
            val best = reading.better?.takeIf { canUse(it.selection) }
            // The offer needs both a better reading and the caller's canUse approval; tapping it
            // returns exactly that selection's keys.
            if (best != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.ps_better, best.score.score),
                    color = Sha.ok, style = Sha.mono(8f),
                )
                Spacer(Modifier.height(6.dp))
                val useSel = stringResource(R.string.ps_use_selection)
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 44.dp).border(1.dp, Sha.ok, Sha.shape).clickableNoRipple(
                        useSel,
                    ) { Haptics.tap(); onUseSelection(best.selection) },
                    contentAlignment = Alignment.Center,
                ) {
                    ShaLine(useSel, Sha.mono(11f, FontWeight.ExtraBold), Sha.ok, letterSpacing = 1.sp)
                }
            }
        }
    }
}

/**
 * Draws one bullet row: a small round dot, shifted down 4dp to line up with the first text line,
 * then the text, which uses the dimmed colour when dim is true.
 */
@Composable
private fun Bullet(text: String, dim: Boolean, dot: Color) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Box(Modifier.padding(top = 4.dp).size(5.dp).background(dot, CircleShape))
        Spacer(Modifier.width(8.dp))
        Text(text, color = if (dim) Sha.ppDim else Sha.fg, style = Sha.mono(8f))
    }
}

/**
 * Maps each band to its label resource; note that POOR uses the ps_band_weak string.
 */
private fun bandRes(b: PrivacyScore.Band): Int = when (b) {
    PrivacyScore.Band.GOOD -> R.string.ps_band_good
    PrivacyScore.Band.FAIR -> R.string.ps_band_fair
    PrivacyScore.Band.POOR -> R.string.ps_band_weak
}

/**
 * Maps each factor code to its text. Codes whose strings carry a count pass f.arg, defaulting to 0
 * when it is null. Because this when is an expression, any new code needs its own branch here.
 */
@Composable
private fun factorText(f: PrivacyScore.Factor): String = when (f.code) {
    PrivacyScore.Code.NO_CHANGE -> stringResource(R.string.ps_no_change)
    PrivacyScore.Code.CHANGE_REUSED -> stringResource(R.string.ps_change_reused)
    PrivacyScore.Code.CHANGE_NEW -> stringResource(R.string.ps_change_new)
    PrivacyScore.Code.ROUND_AMOUNT -> stringResource(R.string.ps_round_amount)
    PrivacyScore.Code.SINGLE_ADDRESS -> stringResource(R.string.ps_single_address)
    PrivacyScore.Code.MERGES_ADDRESSES -> stringResource(R.string.ps_merges, f.arg ?: 0)
    PrivacyScore.Code.GEBO_JOINED -> stringResource(R.string.ps_gebo_joined)
    PrivacyScore.Code.ORIGINS_MIXED -> stringResource(R.string.ps_origins_mixed, f.arg ?: 0)
    // This code has text here, but its presence also stops the card from requesting an AI note.
    PrivacyScore.Code.OTHER_SPACE -> stringResource(R.string.ps_other_space)
    PrivacyScore.Code.TO_SELF -> stringResource(R.string.ps_to_self)
    PrivacyScore.Code.PAYNYM -> stringResource(R.string.ps_paynym)
    PrivacyScore.Code.REPEAT_RECIPIENT -> stringResource(R.string.ps_repeat)
    PrivacyScore.Code.CONTACT_ADDRESS -> stringResource(R.string.ps_contact_address)
    PrivacyScore.Code.STATIC_ADDRESS -> stringResource(R.string.ps_static)
    PrivacyScore.Code.MANY_INPUTS -> stringResource(R.string.ps_many_inputs, f.arg ?: 0)
    PrivacyScore.Code.FEE_HEAVY -> stringResource(R.string.ps_fee_heavy, f.arg ?: 0)
}
