/*
 * Renders two address-screen widgets: a small KPI tile that turns a rate string into a TH/s number
 * and back through MiningFmt, and a card of unspent payout outputs. The card's mode is picked by
 * the unlocked flag. When it is false, the card shows only a summed total, a fee summary and a
 * dust warning, and tapping any of those calls onLock with the key "unspent_payouts". When it is
 * true, the card shows a scrollable list of outputs, one per line. Both modes use isDust to
 * classify outputs and payoutCoinLabel for the coin suffix.
 */
package com.dalvitor.pyblock.ui.screens.address
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.HashratePoint
import com.dalvitor.pyblock.data.model.HistoryRange
import com.dalvitor.pyblock.data.model.Utxo
import com.dalvitor.pyblock.data.perks.TierRules
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.ui.components.HashrateChart
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine

// KPI tile: the value is parsed to TH/s and dimmed when it is zero.
@Composable
private fun Kpi(label: String, value: String, modifier: Modifier) {
    // The tile uses the faint color for any value that is not above zero, so a negative result is
    // dimmed as well as zero.
    val th = MiningFmt.th(value)
    Column(modifier) {
        ShaLine(MiningFmt.rate(th), Sha.mono(9f, FontWeight.ExtraBold),
            if (th > 0) Sha.fg else Sha.faint, fraction = 0.7f)
        Text(label, style = Sha.mono(7f), color = Sha.faint)
    }
}

/**
 * Shows the unspent payout outputs in list, either as locked totals or as an unlocked per-output
 * list.
 */
@Composable
private fun PayoutsCard(list: List<Utxo>, unlocked: Boolean, onLock: (String) -> Unit) {
    Card {
        ShaLine(
            stringResource(R.string.shmt_addr_payouts_unspent), Sha.mono(11f, FontWeight.ExtraBold),
            Sha.ppDim, letterSpacing = 2.sp, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(3.dp))
        if (!unlocked) {
            // A null payout or fee counts as 0.0, so payouts of 0.5, null and 0.25 sum to 0.75.
            val total = list.fold(0.0) { acc, u -> acc + (u.payout ?: 0.0) }
            val fees = list.fold(0.0) { acc, u -> acc + (u.fees ?: 0.0) }
            val dust = list.any { isDust(it) }
            Text(
                "${MiningFmt.camountAmt(total, 8, 8)} ${payoutCoinLabel()}",
                style = Sha.mono(12f, FontWeight.ExtraBold), color = Sha.fg,
                modifier = Modifier.fillMaxWidth().clickable { onLock("unspent_payouts") }.padding(vertical = 2.dp),
            )
            // The fee line is hidden when the fee sum is exactly 0.0, which includes the case
            // where every fee is null. Its output count is list.size, the whole list, not the
            // 40-row cap used in the unlocked list.
            if (fees > 0.0) ShaLine(
                "−${MiningFmt.camountAmt(fees, 8, 8)} ${payoutCoinLabel()} fees · ${list.size} outputs",
                Sha.mono(9f, FontWeight.ExtraBold), Sha.ok, letterSpacing = 0.4.sp,
                modifier = Modifier.fillMaxWidth().clickable { onLock("unspent_payouts") }.padding(vertical = 2.dp),
            )
            // A single dust output anywhere in the list is enough to show this warning.
            if (dust) ShaLine(
                "HAS DUST-CLASS OUTPUTS (\u22640.00001 ${payoutCoinLabel()}) \u2014 POST-HARD-FORK IN CONSOLIDATION SPAM, BFGMINER KNOWN-ISSUE FILTER CAN'T CHECK ABS VALUE",
                Sha.mono(8f), Sha.accentB, letterSpacing = 0.4.sp,
                modifier = Modifier.fillMaxWidth().clickable { onLock("unspent_payouts") }.padding(vertical = 2.dp),
            )
            // Unlike the three lines above, this explanatory line has no click handler.
            Text(
                stringResource(R.string.shmt_addr_payouts_pplns_credit, payoutCoinLabel()),
                style = Sha.mono(8f), color = Sha.faint,
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            )
        } else {
            // The height is capped at 180dp with its own scroll state, so long lists scroll inside
            // the card.
            Column(Modifier.fillMaxWidth().heightIn(max = 180.dp).verticalScroll(rememberScrollState())) {
                // Only the first 40 outputs are drawn; any outputs beyond that are not shown.
                list.take(40).forEach { u ->
                    val isCand = u.status.isNullOrBlank()
                    // A status of "x" gives a line like "x | amount coin". A null status gives an
                    // empty prefix, so the line starts with a space.
                    val row = u.status?.let { "$it |" } ?: ""
                    // A null or blank status marks a candidate output, which gets the fixed
                    // 8-decimal amount format; any other status uses fmtReward.
                    val amtStr = if (isCand) MiningFmt.camountAmt(u.payout ?: 0.0, 8, 8) else MiningFmt.fmtReward(u.payout ?: 0.0)
                    val line = if (isDust(u)) "$row $amtStr ${payoutCoinLabel()} (DUST)" else "$row $amtStr ${payoutCoinLabel()}"
                    ShaLine(line, Sha.mono(8.5f),
                        if (isDust(u)) Sha.accentB else Sha.soft,
                        letterSpacing = 0.5.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp))
                }
            }
        }
    }
}
