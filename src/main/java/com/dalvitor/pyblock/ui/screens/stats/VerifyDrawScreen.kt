/*
 * Recomputes the CHIRP payout draw on the device and shows the ranking, so a user can check it
 * against the published result. The composable keeps the typed seed in saveable state and passes
 * it, with the given miners, to chirpDraw whenever either changes. It then draws the sorted
 * entries as ranked rows, each with the miner's number, weight share and key. chirpDraw depends
 * only on its inputs: the same seed and miner list give the same order, and a blank seed skips it
 * entirely.
 */
package com.dalvitor.pyblock.ui.screens.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.ChirpMiner
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.mining.MiningUnits
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.shaCard
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.ln

/**
 * The CHIRP draw, recomputed on the phone from public data: every eligible miner gets a number
 * u = SHA-256(seed ":" address) read as a fraction in (0, 1), and the key ln(u) / weight; the
 * highest key wins (weighted sampling, so a miner's chance is its share of the weight). The seed
 * is the hash of the block being shared out. Ineligible or weightless miners take no part.
 */
internal fun chirpDraw(seed: String, miners: List<ChirpMiner>): List<DrawEntry> =
    miners.filter { it.eligible && it.weight > 0 }.map { m ->
        val h = MessageDigest.getInstance("SHA-256").digest("${seed.trim().lowercase()}:${m.address}".toByteArray())
        // The top 53 bits as a double, half a step in so u is never 0 or 1.
        val bits = h.take(8).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) } ushr 11
        // bits is at most 2^53 − 1, so dividing by 2^53 lands in [0, 1); the added 0.5 moves each
        // value half a step up. For example, bits = 0 gives u ≈ 5.6e-17 and ln(u) ≈ −37.4, where
        // ln(0) would give negative infinity.
        val u = (bits + 0.5) / (1L shl 53).toDouble()
        // ln(u) is negative for u below 1, and dividing by the weight pulls it toward zero, so
        // heavier miners tend to rank higher. With u = 0.5, weight 1 gives −0.693 and weight 2
        // gives −0.347. The descending sort puts the winner at index 0.
        DrawEntry(m.address, m.weight, u, ln(u) / m.weight)
    }.sortedByDescending { it.key }

/** Lets anyone check the CHIRP draw: enter the block hash and see every eligible miner's number and rank. */
@Composable
fun VerifyDrawScreen(miners: List<ChirpMiner>, onBack: () -> Unit) {
    // Saveable, so the typed hash survives configuration changes and recreation from saved state.
    var seed by rememberSaveable { mutableStateOf("") }
    // Recomputed only when the seed or the miner list changes. chirpDraw trims and lowercases the
    // seed, so a hash pasted in upper case or with spaces gives the same draw.
    val entries = remember(seed, miners) { if (seed.isBlank()) emptyList() else chirpDraw(seed, miners) }
    // Sums only the eligible, weighted entries, so the shares shown below add up to about 100%.
    // When entries is empty, no row divides by it.
    val total = entries.sumOf { it.weight }
    val close = stringResource(R.string.verifydraw_close)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The glyph alone says nothing to a screen reader, so the localized close label is set
            // as its content description.
            Text("✕", color = Sha.ppDim, style = Sha.mono(20f),
                modifier = Modifier.semantics { contentDescription = close }.clickableNoRipple { Haptics.tap(); onBack() })
            Spacer(Modifier.width(14.dp))
            ShaLine(stringResource(R.string.verifydraw_title), Sha.mono(14f, FontWeight.ExtraBold),
                Sha.hero, Modifier.weight(1f), fraction = 0.6f)
        }
        Text(stringResource(R.string.verifydraw_intro), color = Sha.ppDim, style = Sha.mono(9f))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            for (f in listOf(R.string.verifydraw_formula_u, R.string.verifydraw_formula_key, R.string.verifydraw_formula_winners))
                Text(stringResource(f), color = Sha.faint, style = Sha.mono(8f))
        }
        BasicTextField(
            seed, { seed = it },
            Modifier.fillMaxWidth().background(Sha.ink, Sha.shape).border(1.dp, Sha.line, Sha.shape).padding(10.dp),
            singleLine = true,
            textStyle = Sha.mono(10f).copy(color = Sha.fg),
            cursorBrush = SolidColor(Sha.pp),
            decorationBox = { inner ->
                if (seed.isEmpty()) Text(stringResource(R.string.verifydraw_seed_label), color = Sha.faint, style = Sha.mono(10f))
                inner()
            },
        )
        // A seed with no eligible miner gets an explicit notice; a blank seed shows neither the
        // notice nor the list.
        if (seed.isNotBlank() && entries.isEmpty()) {
            Text(stringResource(R.string.verifydraw_empty), color = Sha.faint, style = Sha.mono(10f))
        } else if (entries.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().shaCard(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ShaLine(stringResource(R.string.verifydraw_result_header), Sha.mono(10f, FontWeight.ExtraBold), Sha.ppDim, fraction = 0.6f)
                entries.forEachIndexed { i, e ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Rank 1 is coloured as the winner because entries arrive sorted by key,
                        // highest first.
                        Text("#${i + 1}", color = if (i == 0) Sha.ok else Sha.ppDim, style = Sha.mono(10f, FontWeight.ExtraBold),
                            modifier = Modifier.width(34.dp))
                        Column(Modifier.weight(1f)) {
                            Text(MiningUnits.mask(e.address), color = Sha.fg, style = Sha.mono(10f, FontWeight.ExtraBold))
                            // Locale.US keeps a dot as the decimal separator whatever the device
                            // language. With weights 3 and 1, the rows read 75.00% and 25.00%.
                            Text(String.format(Locale.US, "u %.6f · %.2f%%", e.u, e.weight / total * 100),
                                color = Sha.faint, style = Sha.mono(8f))
                        }
                        // The key itself is the value the ranking is sorted on.
                        Text(String.format(Locale.US, "%.4f", e.key), color = Sha.ppDim, style = Sha.mono(9f, FontWeight.ExtraBold))
                    }
                }
            }
        }
    }
}
