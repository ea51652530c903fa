/*
 * Renders one row of a private mesh thread in a lazy list, picking the item by index from items.
 * The message line is drawn first; own messages get a delivery word and colour. Then one extra
 * line may follow, depending on the delivery state: a queued note, a carried note that looks up
 * the same message id in the outbox, or a Resend button. Reading outboxState.value here makes the
 * row recompose when the outbox list changes.
 */
package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshOutbox
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * items is indexed directly, so every index passed to invoke must lie within its bounds.
 */
class MeshThreadItemContent(
    val items: List<Mesh.PrivateItem>,
    val outboxState: State<List<MeshOutbox.Entry>>,
    val peerID: String,
) {
        /**
         * Called once per lazy item with that item's index; each call rebuilds the row from items
         * and the current outbox state.
         */
        @Composable
        operator fun invoke(
            scope: LazyItemScope,
            index: Int,
        ) {
            val item = items[index]
            // Own messages show their delivery word; others' only get the faint colour.
            val (status, statusCol) = if (!item.message.mine) {
                null to Sha.faint
            } else {
                // The result is destructured into status and statusCol, the same shape as the
                // null-to-faint pair used for others' messages.
                deliveryWord(item.delivery)
            }
            MeshLine(item.message, status, statusCol)
            // QUEUED, CARRIED and FAILED are distinct values, so at most one of the three extra
            // blocks appears under a row.
            if (item.message.mine && item.delivery == Mesh.Delivery.QUEUED) {
                Text(
                    text = stringResource(R.string.m1u_queued_detail),
                    style = Sha.mono(8f),
                    color = Sha.warn,
                    textAlign = TextAlign.End,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Carried messages append a note when the matching outbox entry has noFs set.
            if (item.message.mine && item.delivery == Mesh.Delivery.CARRIED) {
                // noFs is true only when an outbox entry with this message id exists and its flag
                // is true; no match, or an empty outbox, gives false.
                val noFs = outboxState.value
                    .firstOrNull { it.id == item.message.id }?.noFs == true
                // With noFs true the text is the carried detail, a space, then the no-fs note,
                // shown in warn colour; otherwise it is the carried detail alone in ppDim.
                val line = stringResource(R.string.m2_queued_carried_detail) +
                    if (noFs) " " + stringResource(R.string.m2_no_fs) else ""
                Text(line, style = Sha.mono(8f),
                    color = if (noFs) Sha.warn else Sha.ppDim,
                    textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth())
            }
            // Own failed messages get a Resend action.
            if (item.message.mine && item.delivery == Mesh.Delivery.FAILED) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.End) {
                    LineText(
                        stringResource(R.string.mesh_resend),
                        Sha.mono(9f, FontWeight.ExtraBold), Sha.pp,
                        Modifier.border(1.dp, Sha.pp.copy(alpha = 0.6f), Sha.shape)
                            .clickableNoRipple(stringResource(R.string.mesh_resend),
                                remember(peerID, item) { ResendClick(peerID, item) })
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    )
                }
            }
        }
    }
