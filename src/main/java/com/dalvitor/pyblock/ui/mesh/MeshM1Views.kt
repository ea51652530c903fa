/*
 * Compose views for the mesh feature. They cover a Bluetooth and permission state card, a status
 * sheet with organizer, radar and new-identity sub-sheets, a transaction journey sheet, and a
 * People sheet with a verify-in-person picker. Small helpers handle chat links, mention styling,
 * message actions, delivery labels and nearby notices. Most screens collect StateFlows from Mesh,
 * MeshReach, MeshContacts, MeshTxOutbox and MeshTxRelay and redraw when they emit; their only own
 * state is remembered open flags, drafts and seed ticks. A sub-sheet opens when the parent flips a
 * remembered boolean and composes the child ahead of its own sheetBox, and the child's onClose
 * clears that flag. reachRows turns peers plus reach evidence into ReachRow values, which the
 * People sheet, the verify picker and the radar all draw through PersonRow.
 */
package com.dalvitor.pyblock.ui.mesh

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.data.mesh.MeshM1
import com.dalvitor.pyblock.data.mesh.MeshM1Ux
import com.dalvitor.pyblock.data.mesh.MeshPeer
import com.dalvitor.pyblock.data.mesh.MeshReach
import com.dalvitor.pyblock.data.mesh.MeshReachInfo
import com.dalvitor.pyblock.data.mesh.MeshReachMath
import com.dalvitor.pyblock.data.mesh.MeshTxOutbox
import com.dalvitor.pyblock.data.mesh.MeshTxRelay
import com.dalvitor.pyblock.data.wallet.WalletSyncManager
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.chat.ShieldMark
import com.dalvitor.pyblock.ui.screens.wallet.sheetBox
import com.dalvitor.pyblock.ui.screens.wallet.sheetBtn
import com.dalvitor.pyblock.ui.sha.Sha
import java.util.Locale
import kotlinx.coroutines.delay

/** Tarjeta de estado global para bluetooth_off / denied / unsupported. */
@Composable
fun MeshStateCard(state: MeshM1Ux.RoomState, onAllow: () -> Unit) {
    // The when yields a (text, action label) pair for the three problem states. Any other state
    // returns before anything is composed, so the card draws nothing in normal room states.
    // UNSUPPORTED pairs its text with a null action, so that card has no button.
    when {
        state == MeshM1Ux.RoomState.BLUETOOTH_OFF -> Pair(
            stringResource(R.string.m1u_bt_off_line),
            stringResource(R.string.m1u_activate))
        state == MeshM1Ux.RoomState.NO_PERMISSION -> Pair(
            stringResource(R.string.m1u_no_perm_line),
            stringResource(R.string.m1u_allow))
        state == MeshM1Ux.RoomState.UNSUPPORTED -> Pair(
            stringResource(R.string.m1u_unsupported), null)
        else -> return
    }.also { (text, cta) ->
        // Lanza el diálogo de activación o, en denied, pide el permiso via onAllow.
        val btLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { Mesh.foreground() }
        // A single bordered row tinted with the danger colour: the message takes the remaining
        // width through weight(1f), and the optional button sits at the end.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Sha.danger.copy(alpha = 0.07f))
                .border(1.dp, Sha.danger.copy(alpha = 0.4f))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text, color = Sha.danger,
                 style = Sha.mono(10f, FontWeight.ExtraBold), modifier = Modifier.weight(1f))
            // The action is null only in the UNSUPPORTED case, so that card shows the message
            // alone, without spacer or button.
            if (cta != null) {
                Spacer(Modifier.width(10.dp))
                LineText(
                    cta, color = Sha.bg, style = Sha.mono(10f, FontWeight.ExtraBold),
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .background(Sha.pp, Sha.shape)
                        .clickableNoRipple(cta) {
                            Haptics.tap()
                            // BLUETOOTH_OFF asks the system to enable Bluetooth through the
                            // launcher, and Mesh.foreground() runs when that activity returns,
                            // whatever the user chose. NO_PERMISSION hands the request to the
                            // caller through onAllow.
                            if (state == MeshM1Ux.RoomState.BLUETOOTH_OFF) {
                                // runCatching absorbs any exception from starting the system
                                // activity, for example when no activity handles the intent, so
                                // the tap then does nothing instead of crashing.
                                runCatching {
                                    btLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                                }
                            } else {
                                onAllow()
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 12.dp))
            }
        }
    }
}

// Status sheet: current figures, queues, the organizer section, the radar entry
// and the new-identity button.
@Composable
fun MeshStatusSheet(onClose: () -> Unit) {
    val context = LocalContext.current;
    // Each collectAsState subscription makes the sheet recompose whenever that flow emits a new
    // value.
    val enabledState = Mesh.enabledState.collectAsState();
    val statusState = Mesh.statusSnapshot.collectAsState();
    val m4State = Mesh.m4.collectAsState();
    val bridgeState = Mesh.bridgeSwitch.collectAsState();
    // Three local open flags: the organizer card expands in place, while the radar and the
    // confirmation are separate sheets.
    val organizerOpen = remember { mutableStateOf(false) };
    val reachOpen = remember { mutableStateOf(false) };
    val confirmOpen = remember { mutableStateOf(false) };

    // Child sheets are composed before this sheet's sheetBox, and each clears its own flag on
    // close.
    if (reachOpen.value) { MeshReachScreen(onClose = { reachOpen.value = false }) }
    // Confirming runs startNewIdentity, which closes the confirmation and then, through this
    // sheet's onClose, the status sheet itself.
    if (confirmOpen.value) { MeshNewIdentityConfirm(onClose = { confirmOpen.value = false }, onGo = { startNewIdentity(onClose, confirmOpen, context) }) }

    sheetBox(stringResource(R.string.m1u_status_title), Sha.pp, onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            MeshCard(stringResource(R.string.m1u_st_now)) { MeshStatusSheetContent(this@Column, enabledState, statusState, m4State) }
            MeshCard(stringResource(R.string.m1u_st_queues)) {
                // Relays waiting, followed by their byte total through kb; for example 2500 bytes
                // shows as "2 KB" because kb divides with integer division.
                MeshKV(stringResource(R.string.m1u_st_relays), stringResource(R.string.m1u_st_relays_v, statusState.value.relaysWaiting, kb(statusState.value.relayBytes)))
                MeshKV(stringResource(R.string.m1u_st_outbox), statusState.value.outbox.toString())
                MeshKV(stringResource(R.string.m1u_st_links), statusState.value.links.toString())
                MeshKV(stringResource(R.string.m1u_st_rekeys), statusState.value.rekeys.toString())
                // carryingBytes is converted to Int before kb, because kb takes an Int.
                LineText(stringResource(R.string.m2_status_carrying, statusState.value.carrying, kb(statusState.value.carryingBytes.toInt())), Sha.mono(9f), Sha.faint)
                LineText(stringResource(R.string.m2_status_picked, statusState.value.pickedUp), Sha.mono(9f), Sha.faint)
                MeshKV(stringResource(R.string.m5_st_sent), m4State.value.dmSent.toString())
                MeshKV(stringResource(R.string.m5_st_received), m4State.value.dmReceived.toString())
                // The posted and fetched counters appear only while the bridge switch flow reports
                // true.
                if (bridgeState.value) {
                    MeshKV(stringResource(R.string.m4_st_posted), m4State.value.posted.toString())
                    MeshKV(stringResource(R.string.m4_st_fetched), m4State.value.fetched.toString())
                }
            }
            val organizerLabel = stringResource(R.string.m1u_organizer);
            // The toggle only flips the local flag; the organizer card below is composed while the
            // flag is true.
            MeshToggleLine(title = organizerLabel, on = organizerOpen.value, onClick = { organizerOpen.value = !organizerOpen.value });
            if (organizerOpen.value) {
                MeshCard(stringResource(R.string.m1u_organizer)) {
                    Text(text = stringResource(R.string.m1u_organizer_note), color = Sha.ppDim, style = Sha.mono(9f));
                    MeshKV(stringResource(R.string.m1u_org_heard), statusState.value.heardToday.toString());
                    MeshKV(stringResource(R.string.m1u_org_direct), statusState.value.direct.toString());
                    MeshKV(stringResource(R.string.m4_org_bridges), m4State.value.bridges.toString());
                    // toSortedMap orders the hop counts ascending, so the direct row (0 hops)
                    // comes first, then 1 hop, 2 hops and so on. Hop 0 uses the direct label
                    // instead of the plural.
                    statusState.value.hops.toSortedMap().forEach { (hops, count) ->
                        val key = if (hops == 0) stringResource(R.string.mesh_reach_direct) else pluralStringResource(R.plurals.mesh_reach_hops, hops, hops);
                        MeshKV(key, count.toString())
                    }
                }
            }
            // The radar line always shows the closed arrow (on = false), because it opens a
            // separate sheet rather than expanding in place.
            MeshToggleLine(title = stringResource(R.string.m1u_radar), on = false, sub = stringResource(R.string.m1u_radar_note), onClick = { reachOpen.value = true })
            Spacer(Modifier.height(8.dp));
            // The button label is uppercased with the device's default locale.
            sheetBtn(stringResource(R.string.mesh_newid_title).uppercase(Locale.getDefault()), Sha.warn) { confirmOpen.value = true }
        }
    }
}

/** Closes the confirmation, creates a new identity on a background thread, then calls [onDone]. */
private fun startNewIdentity(
    onDone: () -> Unit,
    confirmOpen: MutableState<Boolean>,
    context: Context,
) {
    // The confirmation flag is cleared first, so that sheet leaves on the next recomposition.
    confirmOpen.value = false
    // Mesh.newIdentity runs on a new plain thread that is not awaited. onDone is called right
    // away, so the sheet closes before the new identity exists.
    Thread { Mesh.newIdentity(context) }.start()
    onDone()
}

/**
 * Draws the "now" figures inside the caller's Column. It receives that Column's scope and runs in
 * it through with(scope), so its rows become children of the caller's Column.
 */
@Composable
private fun MeshStatusSheetContent(
    scope: ColumnScope,
    ble: State<Boolean>,
    status: State<Mesh.StatusSnapshot>,
    m4: State<Mesh.M4State>,
) {
    // The rows read the transport flag, status snapshot and m4 state passed in, so they follow the
    // caller's subscriptions.
    with(scope) {
        MeshKV(
            stringResource(R.string.m1u_st_transport),
            if (ble.value) stringResource(R.string.m1u_st_transport_ble) else stringResource(R.string.m1u_off),
        )
        MeshKV(stringResource(R.string.m1u_st_nearby), status.value.nearby.toString())
        MeshKV(stringResource(R.string.m1u_st_direct), status.value.direct.toString())
        MeshKV(
            stringResource(R.string.m1u_st_scan),
            stringResource(
                when (status.value.scanMode) {
                    MeshM1.ScanMode.FOREGROUND -> R.string.m1u_scan_fg
                    MeshM1.ScanMode.BACKGROUND -> R.string.m1u_scan_bg
                    MeshM1.ScanMode.SAVER -> R.string.m1u_scan_saver
                },
            ),
        )
        MeshKV(
            stringResource(R.string.mesh_bg_title),
            stringResource(
                when {
                    // Order matters: autoStopped is checked before backgroundRunning, and both
                    // only when background is on. With background, autoStopped and
                    // backgroundRunning all true, the line reads "stopped".
                    status.value.background && status.value.autoStopped -> R.string.m1u_bg_stopped
                    status.value.background && status.value.backgroundRunning -> R.string.m1u_bg_running
                    status.value.background -> R.string.m1u_on
                    else -> R.string.m1u_off
                },
            ),
        )
        MeshKV(
            stringResource(R.string.m1u_st_name),
            runCatching { Mesh.nickname() }.getOrDefault("—"),
        )
        // The quiet notice shows only while quietMs is positive.
        if (status.value.quietMs > 0L) {
            Text(
                stringResource(R.string.mesh_newid_quiet),
                color = Sha.warn,
                style = Sha.mono(9f, FontWeight.ExtraBold),
            )
        }
        MeshKV(stringResource(R.string.m4_st_bridges), m4.value.bridges.toString())
        // chainHint returns a nullable pair; when it returns null, no chain lines are drawn.
        Mesh
            .chainHint()
            ?.let { (need, depth) ->
                MeshChainHintLines(needed = need, depth = depth, embedded = false)
            }
    }
}

/** Chain hint as a key-value line with a note, or as a single faint line when [embedded]. */
@Composable
fun MeshChainHintLines(
    needed: Long,
    depth: Long,
    embedded: Boolean,
) {
    // depth is divided by 60 and by 3600 with integer truncation. For example, depth 5400 gives m
    // = 90 and h = 1; since m is not below 60, the hour form is used and shows 1.
    val m = (depth / 60).toInt()
    val h = (depth / 3600).toInt()
    // The embedded form is one faint line and returns early. The other form is a key-value row
    // followed by a fixed note.
    if (embedded) {
        val text =
            if (m < 60) {
                // needed is passed as Int through toInt(), which truncates the Long.
                stringResource(R.string.m4_wallet_hint_min, needed.toInt(), m)
            } else {
                stringResource(R.string.m4_wallet_hint_h, needed.toInt(), h)
            }
        Text(
            text,
            color = Sha.faint,
            style = Sha.mono(9f),
        )
        return
    }
    MeshKV(
        stringResource(R.string.m4_st_chain),
        if (m < 60) {
            stringResource(R.string.m4_st_chain_min, needed.toInt(), m)
        } else {
            stringResource(R.string.m4_st_chain_h, needed.toInt(), h)
        },
    )
    Text(
        stringResource(R.string.m4_hint_line),
        color = Sha.faint,
        style = Sha.mono(9f),
    )
}

// Byte count as "B" below 1024, otherwise whole KB (integer division).
private fun kb(bytes: Int): String = if (bytes < 1024) "$bytes B" else "${bytes / 1024} KB"

/**
 * A full-width row, at least 48 dp high, with a title, an arrow marker and an optional faint
 * subtitle. Each tap gives a haptic tick, then calls onClick.
 */
@Composable
private fun MeshToggleLine(
    title: String,
    on: Boolean,
    sub: String? = null,
    onClick: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickableNoRipple(title) {
                    Haptics.tap()
                    onClick()
                }.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The marker shows the state: the down-chevron when on, the right arrow when off,
        // separated from the title by two spaces.
        LineText(
            if (on) "$title  ⌄" else "$title  ›",
            Sha.mono(10f, FontWeight.ExtraBold),
            Sha.pp,
            letterSpacing = 1.sp,
        )
        sub?.let { Text(it, color = Sha.faint, style = Sha.mono(9f)) }
    }
}

/** Confirmation sheet shown before creating a new mesh identity. */
@Composable
fun MeshNewIdentityConfirm(onClose: () -> Unit, onGo: () -> Unit) {
    // The warn colour marks this as a consequential step.
    sheetBox(stringResource(R.string.mesh_newid_title), Sha.warn, onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.mesh_newid_confirm), color = Sha.fg, style = Sha.mono(10f, FontWeight.ExtraBold))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Cancel only closes. Go gives a haptic tick and calls onGo, and leaves closing to
                // onGo.
                GButton(stringResource(R.string.mesh_history_cancel), Sha.ppDim, Modifier.weight(1f), onClick = { onClose() })
                GButton(stringResource(R.string.mesh_newid_go), Sha.warn, Modifier.weight(1f), true, onClick = { Haptics.tap(); onGo() })
            }
        }
    }
}

/**
 * The transmission journey of one tx, assembled from the outbox (carriers / BROADCAST / REJECTED)
 * + the relay tracker (hops / publish / receipt) + a live node check for the confirmation leg.
 */
@Composable
fun MeshTxJourneySheet(txid: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val entries by MeshTxOutbox.entries.collectAsState()
    val journeys by MeshTxRelay.journeys.collectAsState()
    // Confirmation height from the first wallet node that reports the tx as confirmed.
    val liveTip = remember(entries, journeys) {
        // Remembered with entries and journeys as keys, so the node lookup runs again only when
        // the outbox or relay flow emits. It walks the wallets' nodes in order, stops at the first
        // that reports the tx confirmed, and stores that height under the lowercased txid.
        WalletSyncManager.nodesForAllWallets(ctx).firstNotNullOfOrNull { (_, n) ->
            n.confStatus(txid)?.takeIf { it.confirmed }?.height
        }?.let { mapOf(txid.lowercase() to it) } ?: emptyMap()
    }
    val contacts = MeshContacts.verifiedPeers.collectAsState()
    // The outbox match ignores case. The relay journey and the live tip are looked up by the
    // lowercased txid first, then by the txid as given.
    val box = entries.firstOrNull { it.txid.equals(txid, ignoreCase = true) }
    val trk = journeys[txid.lowercase()] ?: journeys[txid]
    val tip = liveTip[txid.lowercase()] ?: liveTip[txid]
    // Without an outbox entry, carriers is 0 and nodeSeen is true. A tx that was never queued in
    // the outbox therefore counts as seen by a node; with an entry, nodeSeen is true only in state
    // BROADCAST.
    val journey = MeshM1Ux.journey(
        carriers = box?.carriers ?: 0,
        meshBroadcast = box?.meshBroadcast == true,
        hops = trk?.hops,
        published = trk?.published == true,
        nodeSeen = box == null || box.state == MeshTxOutbox.State.BROADCAST,
        height = tip?.toLong(),
        rejected = box?.state == MeshTxOutbox.State.REJECTED,
        receipt = trk?.receipt,
        receiptHeight = trk?.receiptHeight,
    )
    sheetBox(stringResource(R.string.m1u_journey_title), Sha.pp, onClose) {
        MeshTxJourneyContent(journey, txid, trk, contacts)
    }
}

// Body of the transaction journey sheet: numbered steps, rejection line,
// optional receipt card, the standing notice and the shortened txid.
@Composable
private fun MeshTxJourneyContent(
    journey: MeshM1Ux.Journey,
    txid: String,
    relayJourney: MeshTxRelay.Journey?,
    contactsState: State<Map<String, MeshContacts.Contact>>,
) {
    // total feeds the "step n of total" screen-reader text built for each row.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val total = journey.steps.size
        val doneLabel = stringResource(R.string.m1u_done)
        val pendingLabel = stringResource(R.string.m1u_pending)
        // Steps are numbered from 1 in the order MeshM1Ux.journey returns them.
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
            // clearAndSetSemantics drops the semantics of the circle and label inside, leaving
            // only the combined a11y description for the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 36.dp)
                    .clearAndSetSemantics { contentDescription = a11y },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A done step gets a filled circle with its number in the background colour; a
                // pending step gets an outlined circle with a faint number.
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
        // The rejection line shows only when the journey is marked rejected, which comes from the
        // outbox state REJECTED.
        if (journey.rejected) {
            Text(
                stringResource(R.string.m1u_journey_rejected),
                color = Sha.danger,
                style = Sha.mono(10f, FontWeight.ExtraBold),
            )
        }
        journey.receipt?.let { receipt ->
            // Sender of the receipt: saved contact name, else the mesh name, else a dash.
            val from = relayJourney?.receiptFrom?.let { id ->
                contactsState.value[id]?.name ?: Mesh.nameOf(id)
            } ?: "\u2014"
            // Only a "conf" receipt that carries a height uses the confirmed wording with that
            // height. Any other receipt value, or "conf" without a height, uses the "seen"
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
        // The bordered notice is always shown, whatever the state of the steps.
        Text(
            stringResource(R.string.m1u_journey_notice),
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, Sha.warn.copy(alpha = 0.4f), Sha.shape)
                .padding(10.dp),
            color = Sha.warn,
            style = Sha.mono(10f, FontWeight.ExtraBold),
        )
        // Shows the first 16 characters plus an ellipsis; a shorter txid is shown whole, still
        // followed by the ellipsis.
        LineText(txid.take(16) + "\u2026", Sha.mono(9f), Sha.ppDim)
    }
}

/**
 * Label for one journey step; a missing count falls back to the step's "none"/"unknown"/"unconfirmed" text.
 */
@Composable
private fun stepText(step: MeshM1Ux.Step): String = when (step.kind) {
    // The when must cover every StepKind value for this expression to compile.
    MeshM1Ux.StepKind.SIGNED -> stringResource(R.string.m1u_step_signed)
    // HANDED and HOPS convert their Long count to Int for the plural form; a null count picks the
    // fallback text.
    MeshM1Ux.StepKind.HANDED -> step.count?.toInt()?.let { pluralStringResource(R.plurals.m1u_step_handed, it, it) }
        ?: stringResource(R.string.m1u_step_handed_none)
    MeshM1Ux.StepKind.HOPS -> step.count?.toInt()?.let { pluralStringResource(R.plurals.m1u_step_hops, it, it) }
        ?: stringResource(R.string.m1u_step_hops_unknown)
    MeshM1Ux.StepKind.PUBLISHED -> stringResource(R.string.m1u_step_published)
    MeshM1Ux.StepKind.NODE_SEEN -> stringResource(R.string.m1u_step_node)
    // The CONFIRMED count is passed to the format unchanged; a null count gives the unconfirmed
    // text.
    MeshM1Ux.StepKind.CONFIRMED -> step.count?.let { stringResource(R.string.m1u_step_confirmed, it) }
        ?: stringResource(R.string.m1u_step_unconfirmed)
}

/**
 * Tap target that opens [MeshTxJourneySheet] for [txid].
 */
@Composable
fun MeshJourneyButton(txid: String) {
    // Each button holds its own open flag, so each one opens its own journey sheet for its txid.
    var open by remember { mutableStateOf(false) }
    if (open) {
        MeshTxJourneySheet(txid, { open = false })
    }
    LineText(
        stringResource(R.string.m1u_journey_open),
        style = Sha.mono(10f, FontWeight.ExtraBold), color = Sha.pp, letterSpacing = 1.sp,
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clickableNoRipple(stringResource(R.string.m1u_journey_title)) { Haptics.tap(); open = true }
            .padding(vertical = 12.dp),
    )
}

/**
 * People sheet: peers grouped by [MeshM1Ux.sections], with a verify picker whose picked peer
 * is handed to [onOpen].
 */
@Composable
fun MeshPeopleSheet(onClose: () -> Unit, onOpen: (String) -> Unit) {
    // Five subscriptions: peers, reach evidence, unread set, threads and verified contacts. Each
    // one recomposes the sheet on change.
    val peers by Mesh.peers.collectAsState()
    val reach by MeshReach.info.collectAsState()
    val unread = Mesh.unread.collectAsState()
    val threads by Mesh.threads.collectAsState()
    val verified by MeshContacts.verifiedPeers.collectAsState()
    // First-seen tick per peer, seeded once with the current time plus an insertion offset.
    val seedTick = remember { HashMap<String, Long>() }
    // putIfAbsent gives each peer a tick only once, so the tick survives recompositions. The
    // offset is the map size, taken before insertion, so ticks stay distinct: with an empty map at
    // now = 1000, peers A and B get 1000 and 1001. Entries are never removed.
    val nowTick = System.currentTimeMillis()
    for (peer in peers) seedTick.putIfAbsent(peer.peerID, seedTick.size + nowTick)

    // Rows are keyed by peerID; if two peers share an ID, associateBy keeps the later row.
    val rowsById = reachRows(peers, reach, nowTick).associateBy { it.peer.peerID }
    // People are built from the keyed rows, so each peerID appears once.
    val people = rowsById.values.map { r ->
        MeshM1Ux.Person(r.peer.peerID, r.direct, r.hops, r.rssi)
    }
    // Keyed on the Mesh object, the bound reference is created once and reused across
    // recompositions.
    val isBlocked = remember(Mesh) { Mesh::isBlockedPeer }
    // sections receives the people, the verified keys, the seed ticks, the thread keys and the
    // block predicate; how it groups and orders them is up to MeshM1Ux.
    val sections = MeshM1Ux.sections(people, verified.keys, seedTick, threads.keys, isBlocked)

    // The picker flag is raised by the verify-in-person button in the sheet content.
    val verifyPickOpen = remember { mutableStateOf(false) }
    if (verifyPickOpen.value) {
        MeshVerifyPickSheet(
            onClose = { verifyPickOpen.value = false },
            onPicked = remember(onOpen) { { id -> verifyPickOpen.value = false; onOpen(id) } },
        )
    }
    sheetBox(
        stringResource(R.string.mesh_people_title) + " · " + peers.size,
        Sha.hero, onClose,
    ) {
        // The unread state is what the content receives as its reach parameter.
        meshPeopleSheetContent(sections, rowsById, unread, onOpen, verifyPickOpen)
    }
}

/** The People sheet's content: verified people, others and past conversations. */
@Composable
private fun meshPeopleSheetContent(
    sections: MeshM1Ux.Sections,
    groups: Map<String, ReachRow>,
    reach: State<Set<String>>,
    openChat: (String) -> Unit,
    showDevices: MutableState<Boolean>,
) {
    // Layout, top to bottom: note, verify button, empty text, then three optional sections, each
    // with a heading and rows.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The plain-words sentence at the top of the sheet.
        Text(
            stringResource(R.string.m1u_people_discreet),
            color = Sha.faint,
            style = Sha.mono(9f),
        )

        Spacer(Modifier.height(6.dp))
        // Verify someone face-to-face.
        sheetBtn(
            label = stringResource(R.string.m1u_verify_in_person),
            color = Sha.ok,
        ) { showDevices.value = true }

        Spacer(Modifier.height(6.dp))

        // The empty sentence when the surface has nothing at all.
        if (sections.verified.isEmpty()
            && sections.others.isEmpty()
            && sections.conversations.isEmpty()
        ) {
            Text(
                stringResource(R.string.mesh_people_empty),
                color = Sha.faint,
                style = Sha.mono(10f),
            )
        }

        if (sections.verified.isNotEmpty()) {
            PeopleHeading(stringResource(R.string.m1u_people_verified))
        }
        // A verified entry without a ReachRow is skipped, and return@forEach moves on to the next
        // entry.
        sections.verified.forEach { v ->
            val g = groups[v.peerID] ?: return@forEach
            // Verified rows prefer the distance bucket, then direct, then the hop count, then
            // relay. The warning dot shows when the id is in the set passed as reach.
            PersonRow(
                name = v.peerID,
                handle = g.peer.nickname,
                color = if (v.direct) Sha.ok else Sha.ppDim,
                faint = false,
                subtitle = g.bucket?.let { bucketText(it) }
                    ?: if (v.direct) stringResource(R.string.mesh_reach_direct)
                    else v.hops?.let {
                        pluralStringResource(R.plurals.mesh_reach_hops, it, it)
                    } ?: stringResource(R.string.mesh_via_relay),
                warn = v.peerID in reach.value,
                onClick = { openChat(v.peerID) },
            )
        }

        if (sections.others.isNotEmpty()) {
            PeopleHeading(stringResource(R.string.m1u_people_others))
        }
        sections.others.forEach { v ->
            val g = groups[v.peerID] ?: return@forEach
            // Rows of other peers skip the bucket: their subtitle is direct, the hop count or
            // relay.
            PersonRow(
                name = v.peerID,
                handle = g.peer.nickname,
                color = if (v.direct) Sha.ok else Sha.ppDim,
                faint = false,
                subtitle = if (v.direct) stringResource(R.string.mesh_reach_direct)
                else v.hops?.let {
                    pluralStringResource(R.plurals.mesh_reach_hops, it, it)
                } ?: stringResource(R.string.mesh_via_relay),
                warn = v.peerID in reach.value,
                onClick = { openChat(v.peerID) },
            )
        }

        if (sections.conversations.isNotEmpty()) {
            PeopleHeading(stringResource(R.string.m1u_people_convos))
        }
        // Conversations are bare ids with no ReachRow, so the handle comes from Mesh.nameOf and
        // the row is drawn faint with the away subtitle.
        sections.conversations.forEach { id ->
            PersonRow(
                name = id,
                handle = Mesh.nameOf(id),
                color = Sha.faintLine,
                faint = true,
                subtitle = stringResource(R.string.m1u_away),
                warn = id in reach.value,
                onClick = { openChat(id) },
            )
        }
    }
}

/**
 * Section title, marked as a heading for accessibility.
 */
@Composable
private fun PeopleHeading(s: String) {
    Text(
        s,
        style = Sha.mono(9f, FontWeight.ExtraBold),
        letterSpacing = 2.sp,
        color = Sha.ppDim,
        modifier = Modifier
            .padding(top = 12.dp, bottom = 4.dp)
            .semantics { heading() },
    )
}

/**
 * Person-style peer identity row : colored status dot, name + handle, the
 * optional single-line subtitle, an optional warning bullet, and a chevron.
 * Hairline bottom separator, no ripple, tap invokes [onClick].
 */
@Composable
private fun PersonRow(name: String, handle: String, color: Color, faint: Boolean,
                      subtitle: String, warn: Boolean, onClick: () -> Unit) {
    // The row is at least 48 dp high. Each tap gives a haptic tick, then calls onClick.
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp)
        .clickableNoRipple { Haptics.tap(); onClick() }.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            MeshPeerName(name, handle, Sha.mono(12f, FontWeight.ExtraBold),
                if (faint) Sha.faint else Sha.fg)
            // An empty subtitle is not drawn, and a subtitle is clipped to one line.
            if (subtitle.isNotEmpty()) Text(subtitle, color = Sha.ppDim, maxLines = 1, style = Sha.mono(9f))
        }
        if (warn) {
            Text("•", color = Sha.warn, style = Sha.mono(14f, FontWeight.ExtraBold))
            Spacer(Modifier.width(8.dp))
        }
        Text("›", color = Sha.ppDim, style = Sha.mono(14f))
    }
    // The separator is drawn after the row and outside it, so it is not part of the tap area.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.line))
}

// MARK: - "verify in person" peer picker

/**
 * Verify-in-person picker: pick a reachable peer that is neither verified
 * nor blocked, then show the MeshEncryptionSheet for it. [onPicked]
 * receives the peer ID once that sheet is closed.
 */
@Composable
fun MeshVerifyPickSheet(onClose: () -> Unit, onPicked: (String) -> Unit) {
  // Same three sources as the People sheet: peers, reach evidence and verified contacts.
  val peers by Mesh.peers.collectAsState()
  val info by MeshReach.info.collectAsState()
  val trusted by MeshContacts.verifiedPeers.collectAsState()
  var picked by remember { mutableStateOf<String?>(null) }
  // picked is copied to a local val because a delegated var cannot be smart-cast to non-null for
  // the lambda below.
  val selected = picked
  if (selected != null) {
    // Fingerprint sheet for the picked peer; closing it clears the pick
    // and reports the peer.
    MeshEncryptionSheet(selected, onClose = {
      picked = null
      onPicked(selected)
    })
    // The early return means only the encryption sheet shows while a peer is picked.
    return
  }
  // Verified and blocked peers are filtered out, so the list holds only candidates that can still
  // be verified.
  val rows = reachRows(peers, info, System.currentTimeMillis())
    .filter { it.peer.peerID !in trusted && !Mesh.isBlockedPeer(it.peer.peerID) }
  sheetBox(stringResource(R.string.m1u_verify_in_person), Sha.ok, onClose) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
      Text(stringResource(R.string.m1u_verify_pick_note), color = Sha.fg, style = Sha.mono(10f))
      Spacer(Modifier.height(8.dp))
      if (rows.isEmpty()) {
        Text(stringResource(R.string.m1u_verify_none), color = Sha.faint, style = Sha.mono(10f))
      }
      rows.forEach { row ->
        // A known bucket is the detail; otherwise direct, hop count or relay.
        val bkt = row.bucket
        val detail: String
        val color: Color
        // Checked in order: a bucket wins, with the green colour only when direct. Direct without
        // a bucket is green. Anything else is dim and shows the hop count or relay.
        when {
          bkt != null -> {
            detail = bucketText(bkt)
            color = if (row.direct) Sha.ok else Sha.ppDim
          }

          row.direct -> {
            detail = stringResource(R.string.mesh_reach_direct)
            color = Sha.ok
          }

          else -> {
            detail = row.hops?.let { pluralStringResource(R.plurals.mesh_reach_hops, it, it) }
              ?: stringResource(R.string.mesh_via_relay)
            color = Sha.ppDim
          }
        }
        // A tap calls Mesh.ensureSession for the peer before marking it picked, which swaps this
        // list for the encryption sheet.
        PersonRow(
          row.peer.peerID,
          row.peer.nickname,
          color,
          false,
          detail,
          false,
          onClick = {
            Mesh.ensureSession(row.peer.peerID)
            picked = row.peer.peerID
          }
        )
      }
    }
  }
}

/**
 * Checkbox-style row for a contact's chat link, with an editor while checked. Both states are
 * remembered with the fingerprint as key, so they reset when another contact is shown. The box
 * starts checked when the contact already has a link.
 */
@Composable
fun MeshChatLinkRow(contact: MeshContacts.Contact) {
    val editing = remember(contact.fingerprint) {
        mutableStateOf(contact.chatLink != null)
    }
    val draft = remember(contact.fingerprint) {
        mutableStateOf(contact.chatLink ?: "")
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val title = stringResource(R.string.m1u_link_title)
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickableNoRipple(title, editing.value) {
                    Haptics.tap()
                    if (editing.value) {
                        MeshContacts.setChatLink(contact.fingerprint, null)
                        draft.value = ""
                        editing.value = false
                    } else editing.value = true
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(18.dp)
                    .border(1.dp, Sha.pp, Sha.shape)
                    .then(if (editing.value) Modifier.background(Sha.pp, Sha.shape) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                if (editing.value) LineText("✓", Sha.mono(11f, FontWeight.ExtraBold), Sha.bg)
            }
            Spacer(Modifier.width(10.dp))
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                LineText(title, Sha.mono(10f, FontWeight.ExtraBold), Sha.fg)
                Text(
                    stringResource(R.string.m1u_link_sub),
                    style = Sha.mono(9f),
                    color = Sha.faint,
                )
            }
        }
        if (editing.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it.take(80) },
                    modifier = Modifier
                        .weight(1f)
                        .border(1.dp, Sha.line, Sha.shape)
                        .padding(10.dp),
                    textStyle = Sha.mono(11f).copy(color = Sha.fg),
                    singleLine = true,
                    cursorBrush = SolidColor(Sha.pp),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The hint is drawn only while the draft is empty, underneath the
                            // inner text field.
                            if (draft.value.isEmpty()) {
                                Text(
                                    stringResource(R.string.m1u_link_hint),
                                    style = Sha.mono(11f),
                                    color = Sha.faint,
                                )
                            }
                            inner()
                        }
                    },
                )
                Spacer(Modifier.width(8.dp))
                val save = stringResource(R.string.mesh_nick_save)
                LineText(
                    save,
                    Sha.mono(9f, FontWeight.ExtraBold),
                    Sha.bg,
                    Modifier
                        .heightIn(min = 44.dp)
                        .background(Sha.pp, Sha.shape)
                        .clickableNoRipple(save) {
                            Haptics.tap()
                            // Save stores the draft as it stands and leaves the editor open.
                            MeshContacts.setChatLink(contact.fingerprint, draft.value)
                        }
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                )
            }
        }
        // The linked line reads the contact passed in, so it changes only when the caller supplies
        // an updated contact.
        contact.chatLink?.let {
            Text(
                stringResource(R.string.m1u_linked, it),
                style = Sha.mono(9f, FontWeight.ExtraBold),
                color = Sha.ok,
            )
        }
    }
}

/** Flips the chat-link row open or closed; closing it clears the typed link and the stored one. */
private fun onChatLinkToggle(contact: MeshContacts.Contact, state: MutableState<Boolean>, text: MutableState<String>) {
    // The flag is flipped before it is tested, so the clearing branch runs on the tap that closes
    // the row.
    Haptics.tap()
    state.value = !state.value
    if (!state.value) {
        text.value = ""
        MeshContacts.setChatLink(contact.fingerprint, null)
    }
}

/** The text with every mention span drawn in [accent], extra bold. */
fun mentionText(text: String, accent: androidx.compose.ui.graphics.Color): AnnotatedString {
    // The whole text is appended first, so span offsets index straight into it.
    val builder = AnnotatedString.Builder()
    builder.append(text)
    for (range in MeshM1.mentionSpans(text)) {
        // Mention spans are inclusive IntRanges while addStyle's end is exclusive, hence last + 1;
        // range 0..5 styles characters 0 through 5 with end 6.
        builder.addStyle(
            SpanStyle(color = accent, fontWeight = FontWeight.ExtraBold),
            range.first,
            range.last + 1,
        )
    }
    return builder.toAnnotatedString()
}

/** Action sheet for a message's author: mention / private message / report / block.
 *  Report and block are shown as dangerous rows. Every action closes the sheet first. */
@Composable
fun MeshMessageActions(
    nick: String,
    onMention: () -> Unit,
    onPrivate: () -> Unit,
    onReport: () -> Unit,
    onBlock: () -> Unit,
    onClose: () -> Unit,
) {
    // Every action calls onClose before its handler, so the sheet is dismissed before the handler
    // runs.
    val actions = listOf(
        MeshAction(stringResource(R.string.m1u_mention, nick)) {
            onClose(); onMention()
        },
        MeshAction(stringResource(R.string.m1u_private_msg)) { onClose(); onPrivate() },
        MeshAction(stringResource(R.string.mesh_report), destructive = true) { onClose(); onReport() },
        MeshAction(stringResource(R.string.mesh_block), destructive = true) { onClose(); onBlock() },
    )
    // The nick is passed to the sheet together with the action list.
    MeshActionSheet(actions, nick, onClose = onClose)
}

/** Tap and long-press without a ripple; a long press gives a haptic tick before [onLong]. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
fun Modifier.meshPress(onTap: () -> Unit, onLong: () -> Unit): Modifier = composed {
    // The remembered interaction source stays the same across recompositions; null indication
    // means no ripple.
    val interaction = remember { MutableInteractionSource() }
    // The wrapper is remembered with onLong as key, so it is rebuilt only when a different onLong
    // arrives.
    val handleLongClick = remember(onLong) {
        {
            Haptics.tap()
            onLong()
        }
    }
    // Short tap goes straight to onTap without a haptic tick; only the long press adds one.
    combinedClickable(
        interactionSource = interaction,
        indication = null,
        onLongClick = handleLongClick,
        onClick = onTap,
    )
}

/** Our delivery state as a short word + colour: faint while moving, warn when queued,
 *  danger when not sent. */
@Composable
fun deliveryWord(d: Mesh.Delivery): Pair<String, androidx.compose.ui.graphics.Color> = when (d) {
    // The when must cover every Delivery value to compile; SENT, DELIVERED and READ add tick marks
    // before the word.
    Mesh.Delivery.SENDING -> stringResource(R.string.m1u_d_sending) to Sha.faint
    Mesh.Delivery.SENT -> "✓ " + stringResource(R.string.m1u_d_sent) to Sha.faint
    Mesh.Delivery.DELIVERED -> "✓✓ " + stringResource(R.string.m1u_d_delivered) to Sha.ppDim
    Mesh.Delivery.READ -> "✓✓ " + stringResource(R.string.m1u_d_read) to Sha.ok
    Mesh.Delivery.FAILED -> stringResource(R.string.mesh_not_sent) to Sha.danger
    Mesh.Delivery.QUEUED -> stringResource(R.string.mesh_queued) to Sha.warn
    Mesh.Delivery.CARRIED -> stringResource(R.string.m2_d_carried) to Sha.ppDim
}

/** Opt-in toggle for nearby notifications about this contact. Lit when on. */
@Composable
fun MeshNearbyToggle(fingerprint: String) {
    // Opt-in membership is checked with the lowercased fingerprint, while the tap passes the
    // fingerprint as given to setNearbyNotice.
    val nearby by Mesh.nearbyOptIn.collectAsState()
    val key = fingerprint.lowercase()
    val on = key in nearby
    val label = stringResource(R.string.m1u_notify_nearby)
    // Remembered with fingerprint and on as keys, so the handler always requests the opposite of
    // the state currently shown.
    val onClick = remember(fingerprint, on) { { nearbyToggleTap(fingerprint, on) } }
    Row(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clickableNoRipple(label, on, onClick)
            .border(1.dp, (if (on) Sha.ok else Sha.ppDim).copy(alpha = 0.6f), Sha.shape)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val marker = if (on) "● " else "○ "
        LineText(marker + label, Sha.mono(9f, FontWeight.ExtraBold), if (on) Sha.ok else Sha.ppDim)
    }
}

/**
 * Banner for the latest nearby event: it shows the event text in a formatted string and hides
 * after 6 seconds or on tap.
 */
@Composable
fun MeshNearbyBanner() {
    val msg = remember { mutableStateOf<String?>(null) }
    // nearbyEvents is a SharedFlow, not a StateFlow, so subscribe instead of
    // reading .value. Banner stays until dismissed or 6s elapses.
    LaunchedEffect(Unit) { Mesh.nearbyEvents.collect { msg.value = it } }
    // Keyed on the message: a new message cancels a pending delay and starts a fresh 6000 ms wait,
    // and a tap sets null, which also cancels it. The same text arriving twice in a row leaves the
    // key unchanged, so the timer does not restart.
    LaunchedEffect(msg.value) {
        if (msg.value != null) { delay(6000); msg.value = null }
    }
    msg.value?.let { text ->
        Text(
            text = androidx.compose.ui.res.stringResource(com.dalvitor.pyblock.R.string.mesh_notif_nearby, text),
            modifier = Modifier
                .fillMaxWidth()
                .background(Sha.ok.copy(alpha = 0.08f))
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clickableNoRipple { msg.value = null },
            color = Sha.ok, textAlign = TextAlign.Center, style = Sha.mono(10f, FontWeight.ExtraBold),
        )
    }
}

// Tap handler of the nearby-notice toggle: flips the notice setting for the given peer.
private fun nearbyToggleTap(uid: String, on: Boolean) {
    // Each tap gives a haptic tick and asks Mesh for the opposite of the current setting.
    Haptics.tap()
    Mesh.setNearbyNotice(uid, !on)
}

/** Reach rows for the peers in view, from the reach evidence MeshReach keeps per peer. */
internal fun reachRows(peers: List<MeshPeer>, info: Map<String, MeshReachInfo>, now: Long): List<ReachRow> =
    peers.map { p ->
        val r = info[p.peerID]
        // Distance is shown only from a measured signal; a hop count of 0 also means a direct link.
        ReachRow(
            peer = p,
            direct = p.isConnected || r?.hops == 0,
            bucket = r?.rssi?.let { MeshReachMath.bucket(MeshReachMath.meters(it)) },
            rssi = r?.rssi,
            hops = r?.hops,
            lastSeen = r?.lastSeen?.takeIf { it > 0 } ?: now,
        )
    }

/** The words for a distance bucket. */
@Composable
internal fun bucketText(b: MeshReachMath.Bucket): String = stringResource(
    when (b) {
        // The when must cover every Bucket value to compile, so each bucket maps to one string.
        MeshReachMath.Bucket.NEARBY -> R.string.mesh_reach_nearby
        MeshReachMath.Bucket.ROOM -> R.string.mesh_reach_room
        MeshReachMath.Bucket.FAR -> R.string.mesh_reach_far
        MeshReachMath.Bucket.EDGE -> R.string.mesh_reach_edge
    },
)

/** The reach radar: every peer in view with how far (signal bucket) or how many hops away. */
@Composable
fun MeshReachScreen(onClose: () -> Unit) {
    // Peers and reach evidence; the radar does not filter verified or blocked peers.
    val peers by Mesh.peers.collectAsState()
    val info by MeshReach.info.collectAsState()
    // Rows are rebuilt on each recomposition with the current time as the fallback for lastSeen.
    val rows = reachRows(peers, info, System.currentTimeMillis())
    sheetBox(stringResource(R.string.mesh_reach_title), Sha.pp, onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(stringResource(R.string.mesh_reach_explain), color = Sha.faint, style = Sha.mono(9f))
            Spacer(Modifier.height(6.dp))
            if (rows.isEmpty()) Text(stringResource(R.string.mesh_reach_empty), color = Sha.faint, style = Sha.mono(10f))
            // Detail falls back in order: bucket, direct, hop count, then the unmeasured text
            // rather than relay.
            rows.forEach { row ->
                val detail = row.bucket?.let { bucketText(it) }
                    ?: if (row.direct) stringResource(R.string.mesh_reach_direct)
                    else row.hops?.let { pluralStringResource(R.plurals.mesh_reach_hops, it, it) }
                    ?: stringResource(R.string.mesh_reach_unmeasured)
                // The empty handler means a tap on a radar row gives only PersonRow's haptic tick.
                PersonRow(row.peer.peerID, row.peer.nickname, if (row.direct) Sha.ok else Sha.ppDim, false, detail, false) {}
            }
        }
    }
}
