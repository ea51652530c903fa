package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.data.mesh.MeshM1Ux
import com.dalvitor.pyblock.data.mesh.MeshTxRelay
import com.dalvitor.pyblock.ui.screens.chat.ShieldMark
import com.dalvitor.pyblock.ui.sha.Sha

// Body of the transaction journey sheet: numbered steps, rejection line,
// optional receipt card, the standing notice and the shortened txid.
@Composable
private fun MeshTxJourneyContent(
    journey: MeshM1Ux.Journey,
    txid: String,
    relayJourney: MeshTxRelay.Journey?,
    contactsState: State<Map<String, MeshContacts.Contact>>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The step count is the "of N" value in each row's spoken description.
        val total = journey.steps.size
        // These are resolved once, outside the loop, because every row's accessibility text reuses
        // the same two labels.
        val doneLabel = stringResource(R.string.m1u_done)
        val pendingLabel = stringResource(R.string.m1u_pending)
        journey.steps.forEachIndexed { index, step ->
            val number = index + 1
            val label = stepText(step)
            // Screen readers get one description per row instead of the separate parts.
            val a11y = stringResource(
                R.string.m1u_step_a11y,
                number,
                total,
                label,
                if (step.done) doneLabel else pendingLabel,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 36.dp)
                    .clearAndSetSemantics { contentDescription = a11y },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A done step gets a filled circle and a pending step only an outline. The digit's
                // colour below switches to match, so it stays readable on the fill.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .then(
                            if (step.done) Modifier.background(Sha.ok, CircleShape)
                            else Modifier.border(1.dp, Sha.faintLine, CircleShape)
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    LineText(
                        number.toString(),
                        Sha.mono(9f, FontWeight.ExtraBold),
                        if (step.done) Sha.bg else Sha.faint,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    label,
                    color = if (step.done) Sha.fg else Sha.faint,
                    style = Sha.mono(10f, if (step.done) FontWeight.ExtraBold else FontWeight.Normal),
                )
            }
        }
        // The rejection line is added under the steps and does not replace them.
        if (journey.rejected) {
            Text(
                stringResource(R.string.m1u_journey_rejected),
                color = Sha.danger,
                style = Sha.mono(10f, FontWeight.ExtraBold),
            )
        }
        // The card appears only when the journey has a receipt. If relayJourney is null or has no
        // receiptFrom, the sender shows as a dash.
        journey.receipt?.let { receipt ->
            // Sender of the receipt: saved contact name, else the mesh name, else a dash.
            val from = relayJourney?.receiptFrom?.let { id ->
                contactsState.value[id]?.name ?: Mesh.nameOf(id)
            } ?: "\u2014"
            // The confirmed wording needs both a "conf" receipt and a known height. A "conf"
            // receipt without a height, or any other receipt value, falls back to the seen
            // wording.
            val text = if (receipt == "conf" && journey.receiptHeight != null) {
                stringResource(R.string.m1u_receipt_conf, from, journey.receiptHeight)
            } else {
                stringResource(R.string.m1u_receipt_seen, from)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Sha.ok.copy(alpha = 0.5f), Sha.shape)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ShieldMark(12.dp)
                Spacer(Modifier.width(8.dp))
                Text(
                    text,
                    color = Sha.ok,
                    style = Sha.mono(10f, FontWeight.ExtraBold),
                )
            }
        }
        // The notice is shown in every state, whether or not there is a receipt or a rejection.
        Text(
            stringResource(R.string.m1u_journey_notice),
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, Sha.warn.copy(alpha = 0.4f), Sha.shape)
                .padding(10.dp),
            color = Sha.warn,
            style = Sha.mono(10f, FontWeight.ExtraBold),
        )
        // take(16) returns the whole txid when it is shorter, and the ellipsis is added either
        // way. A 64-character txid shows its first 16 characters followed by "…".
        LineText(txid.take(16) + "\u2026", Sha.mono(9f), Sha.ppDim)
    }
}
