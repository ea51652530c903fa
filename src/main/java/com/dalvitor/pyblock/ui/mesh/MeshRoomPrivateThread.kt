/*
 * Draws the mesh room screen: a list of nearby peers that switches to a private thread with one
 * peer, plus that thread's message rows. MeshRoom collects peers, capabilities, threads and relay
 * mode from Mesh's state flows. Tapping a peer stores its id in openThread; while that id is set,
 * only MeshThread is composed, and the room reports the change through onSubView. MeshThread reads
 * the same flows for one peer id, lists that peer's items through MeshPrivateItemRow and sends
 * drafts with Mesh.sendPrivate. MeshPrivateItemRow joins each item with the outbox state snapshot
 * to build a bubble with a status mark and one accessibility description.
 */
package com.dalvitor.pyblock.ui.mesh

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.chat.ShieldMark
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Room entry point. initialPeer opens a thread on first composition, and onSubView tells the
 * caller whether a thread currently covers the room.
 */
@Composable
fun MeshRoom(
    onBack: () -> Unit,
    onClose: () -> Unit,
    onEmergency: () -> Unit,
    modifier: Modifier = Modifier,
    initialPeer: String? = null,
    onSubView: (Boolean) -> Unit = {}
) {
    val peers by Mesh.peers.collectAsState()
    val caps by Mesh.caps.collectAsState()
    val threads by Mesh.threads.collectAsState()
    val relayMode by Mesh.relayModeOn.collectAsState()
    // Keyed on relayMode and caps, so the relayed medium ids are recomputed only when one of those
    // two flows emits a new value.
    val relayedMediums = remember(relayMode, caps) { Mesh.relayedMediumIds() }
    // Starts from initialPeer once; closing the thread leaves it closed.
    var openThread by remember { mutableStateOf<String?>(initialPeer) }
    // report whether a thread is open
    DisposableEffect(openThread) {
        // When the key changes, the old effect's onDispose runs before this line. Opening a thread
        // therefore reports false and then true, and closing one reports false twice.
        onSubView(openThread != null)
        onDispose { onSubView(false) }
    }

    Column(modifier = modifier.fillMaxSize().statusBarsPadding()) {
        val peerId = openThread
        if (peerId != null) {
            MeshThread(
                peerId = peerId,
                modifier = Modifier.fillMaxWidth().weight(1f).imePadding(),
                onBack = { openThread = null }
            )
            // Leaving the Column here keeps the header, the peer list and the announce bar out of
            // composition while a thread is shown.
            return@Column
        }

        MeshHeader(
            caps = caps, peers = peers, mainViaRelay = Mesh.isMainViaRelay(peers),
            relayed = relayedMediums,
            onMenu = onBack, onClose = onClose,
            onMediumBlocked = {
                Toast.makeText(
                    Pyblock.instance,
                    Mesh.getString(R.string.mesh_medium_no_hardware),
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
        MeshEmergencyRow(onEmergency = onEmergency)
        Text(
            Mesh.getString(R.string.mesh_anon_note),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            color = Sha.faint,
            style = Sha.mono(8f, FontWeight.ExtraBold)
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.line))

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // With no core or an inactive runtime, a single status line replaces the peer list.
            // Its text depends on whether mesh hardware was detected.
            val core = caps.core
            if (core == null || !core.runtimeActive) {
                val msg = if (caps.hasMeshHardware) R.string.mesh_starting else R.string.mesh_no_hardware
                item {
                    Text(
                        Mesh.getString(msg),
                        modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                        color = Sha.ppDim,
                        textAlign = TextAlign.Center,
                        style = Sha.mono(10f)
                    )
                }
            } else if (peers.isEmpty()) {
                // Shown only when the runtime is active but no peers are known.
                item { meshRoomEmptyState() }
            } else {
                // Rows are keyed by peerID, so a row keeps its state when the peer order changes.
                // A peer is unread if any item in its thread is unread; a peer with no thread
                // entry counts as read.
                items(peers, key = { it.peerID }) { peer ->
                    MeshPeerRow(
                        peer = peer,
                        unread = (threads[peer.peerID] ?: emptyList()).any { it.isUnread },
                        onClick = { openThread = Mesh.openThread(peer.peerID) }
                    )
                }
            }
        }

        // Account state feeds both the announce text and the nickname used for the broadcast specs
        // below.
        val meshAcct by Account.state.collectAsState()
        val specs = Cryptography.meshAnnounceSpecs(caps, Cryptography.meshAnnounceText(meshAcct))
        // The bar hides its lossy warning only when at least one spec carries the exact badge
        // "LOSSY" and the user preference is also set.
        val lossyBarHidden = specs.any { it.badge == "LOSSY" } && Prefs.hideLossyWarnings
        // The callback gets the id of the medium the user picked and returns whether that medium
        // started. It looks the id up in freshly built broadcast specs, and a missing match ends
        // the callback without starting anything.
        MeshAnnounceBar(specs, Mesh.relayModeOn.collectAsState().value, lossyBarHidden) { which ->
            val spec = Cryptography.meshBroadcastSpecs(caps, meshAcct.nickname, emptyList())
                .firstOrNull { it.id == which } ?: return@MeshAnnounceBar
            // started is read after the branch below, so it reflects startIt only if startIt has
            // already run by then.
            var started = false
            val startIt = { started = Mesh.startMedium(spec) }
            // ask once before images go out over the afsk medium
            if (
                which == HardwareProfile.MediumId.afsk &&
                Cryptography.meshImageSpecs(caps).isNotEmpty() &&
                Mesh.warnedSlowImages.add(Mesh.slowImagesWarnedKey)
            ) {
                // The in-memory add gates the prompt for this session. Writing the same key to
                // prefs stores that the warning was shown.
                Mesh.prefs().edit().putBoolean(Mesh.slowImagesWarnedKey, true).apply()
                // The medium starts only from the confirm action. Dismissing the prompt leaves it
                // off.
                Prompt.confirm(
                    onDismiss = {},
                    title = Mesh.getString(R.string.mesh_slow_images_title),
                    body = Mesh.format(R.string.mesh_slow_images_body, spec.badge, spec.mtu),
                    confirmLabel = Mesh.getString(R.string.mesh_slow_images_ok)
                ) { startIt() }
            } else {
                startIt()
            }
            started
        }
    }
}

/**
 * Private conversation with one peer. It works from the peer id alone, so it still renders when
 * the peer has left the peers list.
 */
@Composable
private fun MeshThread(
    peerId: String,
    modifier: Modifier,
    onBack: () -> Unit
) {
    val threads by Mesh.threads.collectAsState()
    val peers by Mesh.peers.collectAsState()
    val caps by Mesh.caps.collectAsState()
    // A peer with no thread entry gets an empty list, which shows the empty state below.
    val list = threads[peerId] ?: emptyList<Mesh.PrivateItem>()
    val peer = peers.firstOrNull { it.peerID == peerId }
    var menuOpen by remember { mutableStateOf(false) }
    var encOpen by remember { mutableStateOf(false) }
    // Keyed on peerId, so switching to another peer starts with an empty draft. menuOpen and
    // encOpen are not keyed and keep their values.
    var draft by remember(peerId) { mutableStateOf("") }
    val contacts by MeshContacts.verifiedPeers.collectAsState()
    if (encOpen) MeshEncryptionSheet(peerId) { encOpen = false }

    // Calls Mesh.openThread once per peer id when the thread is first shown. The empty onDispose
    // means leaving the thread triggers nothing in Mesh from here.
    DisposableEffect(peerId) {
        Mesh.openThread(peerId)
        onDispose { }
    }
    // open the thread again whenever the message count changes
    LaunchedEffect(list.size) { Mesh.openThread(peerId) }

    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().background(Sha.ink)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            LineText(
                text = "‹", style = Sha.mono(16f, FontWeight.ExtraBold), color = Sha.pp,
                modifier = Modifier.padding(end = 10.dp)
                    .clickableNoRipple(stringResource(R.string.a11y_back), onBack)
            )
            // Green dot only when the peer is present and connected. An absent peer gets the faint
            // colour.
            Box(Modifier.size(6.dp).background(
                if (peer != null && peer.isConnected()) Sha.ok else Sha.faintLine,
                CircleShape
            ))
            Spacer(Modifier.width(6.dp))
            // Falls back to Mesh.nameOf when the peer is not in the current peers list.
            val nick = peer?.nickname ?: Mesh.nameOf(peerId)
            val label = meshPeerLabel(peerId, nick)
            // an impostor label adds a warning line under the name
            Column(Modifier.weight(1f)) {
                // A Verified label shows a check mark and the saved contact name in the ok colour.
                // Any other label shows the nickname in the peer's own ink colour.
                Text(
                    text = stringResource(
                        R.string.mesh_private_title,
                        if (label is MeshContacts.Label.Verified) "✓ ${label.contact.name}" else nick
                    ),
                    color = if (label is MeshContacts.Label.Verified) Sha.ok else meshInk(peerId),
                    letterSpacing = 1.sp, maxLines = 1, style = Sha.mono(10f, FontWeight.ExtraBold)
                )
                if (label is MeshContacts.Label.Impostor) {
                    LineText(
                        stringResource(R.string.mv_not_contact, label.contact.name),
                        Sha.mono(8f, FontWeight.ExtraBold), Sha.danger
                    )
                }
            }
            // The relay note needs a known but unconnected peer. An absent peer gets the away note
            // further down instead.
            if (peer != null && !peer.isConnected()) {
                LineText(
                    stringResource(R.string.mesh_via_relay),
                    Sha.mono(8f), Sha.faint
                )
            }
            // toggles the row with the block action
            LineText(
                text = " ⋯", style = Sha.mono(12f, FontWeight.ExtraBold), color = Sha.ppDim,
                modifier = Modifier.padding(start = 8.dp)
                    .clickableNoRipple(stringResource(R.string.mesh_a11y_actions)) { menuOpen = !menuOpen }
            )
        }
        if (menuOpen) {
            Row(
                modifier = Modifier.fillMaxWidth().background(Sha.ink)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The nearby toggle appears only when the verified-peers map holds a key for this
                // peer id, and it is passed that key's fingerprint.
                val key = contacts[peerId]
                if (key != null) MeshNearbyToggle(key.fingerprint)
                LineText(
                    text = stringResource(R.string.mesh_block),
                    style = Sha.mono(9f, FontWeight.ExtraBold), color = Sha.danger,
                    modifier = Modifier.heightIn(min = 44.dp)
                        .border(1.dp, Sha.danger.copy(alpha = 0.6f), Sha.shape)
                        .clickableNoRipple(stringResource(R.string.mesh_block)) {
                            // Blocking then calls onBack, which clears openThread in MeshRoom and
                            // returns the user to the peer list.
                            Haptics.tap()
                            Mesh.block(peerId)
                            onBack()
                        }
                        .padding(horizontal = 10.dp, vertical = 12.dp)
                )
            }
        }
        // encryption marker, opens the encryption sheet
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .clickableNoRipple { Haptics.tap(); encOpen = true },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            ShieldMark(size = 12.dp)
            Spacer(Modifier.width(5.dp))
            LineText(
                "${stringResource(R.string.enc_header)} ›",
                Sha.mono(8f, FontWeight.ExtraBold), Sha.ok
            )
        }
        // The limit is recomputed only when caps or the peer id change. The composer enforces it,
        // and it also picks the note text below.
        val limit = remember(caps, peerId) { Mesh.privateLimit(peerId) }
        val outboxSnap by Mesh.outboxState.collectAsState()
        // A limit above 255 selects the long note. For example, 300 gives the long text and 200
        // the short one.
        Text(
            text = stringResource(
                if (limit > 255) R.string.mesh_private_note_long else R.string.mesh_private_note
            ),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
            color = Sha.faint, letterSpacing = 1.sp, style = Sha.mono(7f, FontWeight.ExtraBold)
        )
        // peer not in view
        if (peer == null) {
            Text(
                text = stringResource(R.string.mesh_away_m1),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
                color = Sha.warn, style = Sha.mono(8f)
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.line))

        // keep the list scrolled to the newest message
        val listState = rememberLazyListState()
        // When the list grows from 4 to 5 items, this scrolls to index 4. The empty-state item
        // exists only while the list is empty, so index list.size - 1 always points at the last
        // message.
        LaunchedEffect(list.size) {
            if (list.isEmpty()) return@LaunchedEffect
            listState.animateScrollToItem(list.size - 1)
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            if (list.isEmpty()) {
                item { meshRoomEmptyState() }
            }
            // Keyed by each item's message id, so rows keep their identity as new items are
            // appended.
            items(list.size, key = { list[it].message.id }) { i ->
                MeshPrivateItemRow(list[i], outboxSnap, peerId)
            }
        }
        // The composer receives the draft, its setter and the limit. Submitted text goes straight
        // to Mesh.sendPrivate for this peer.
        MeshComposer(draft, { draft = it }, limit) { txt -> Mesh.sendPrivate(peerId, txt) }
    }
}

/**
 * Renders one thread item. Messages become bubbles with send status; files are passed to
 * MeshFileRow.
 */
@Composable
private fun MeshPrivateItemRow(it: Mesh.PrivateItem, outboxSnap: Map<String, MeshOutbox.State>, peerId: String) {
    when (it) {
        is Mesh.PrivateItem.Msg -> {
            val m = it.message
            val rx = m.isRx
            val bubble = Mesh.getString(if (rx) R.string.mesh_bubble_from else R.string.mesh_bubble_to)
            // A non-positive timestamp leaves time empty, which drops both the time suffix in the
            // description and the time in the tail.
            val time = if (m.timestamp > 0) meshRelative(m.timestamp) else ""
            // Only outgoing messages are looked up in the outbox snapshot. Received ones get a
            // null state and so no mark.
            val state = if (!rx) outboxSnap[m.id] else null
            // The description is the formatted bubble text plus a fixed status suffix and the
            // time. For an outgoing "hi" that is SENDING at time "2m", it is the formatted text
            // followed by ", verzenden, 2m".
            val a11y = Mesh.format(R.string.mesh_msg_a11y, bubble, m.content) +
                (when (state) {
                    MeshOutbox.State.QUEUED -> ", toegevoegd"
                    MeshOutbox.State.SENDING -> ", verzenden"
                    MeshOutbox.State.SENT -> ", opgeslagen op het relais"
                    else -> ""
                }) +
                (if (time.isNotEmpty()) ", $time" else "")
            val mark = when (state) {
                MeshOutbox.State.QUEUED -> "◌"
                MeshOutbox.State.SENDING -> "↻"
                MeshOutbox.State.SENT -> "✓"
                else -> null
            }
            // Queued or sending messages dim the tail and add the sealed label. A SENT message
            // shows only its check mark.
            val wait = state == MeshOutbox.State.QUEUED || state == MeshOutbox.State.SENDING
            // clearAndSetSemantics replaces the semantics of the bubble's children, so screen
            // readers hear only the combined description.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .handleMsg(m, peerId)
                    .clearAndSetSemantics { contentDescription = a11y },
                horizontalArrangement = when {
                    !rx -> Arrangement.End
                    Mesh.privateContactLabel(peerId) != null -> Arrangement.SpaceBetween
                    else -> Arrangement.Start
                },
                verticalAlignment = Alignment.Bottom
            ) {
                // The contact depth marker is drawn only beside received messages.
                if (rx) meshContactDepth(peerId)
                Column(
                    modifier = Modifier
                        .padding(start = if (rx) 6.dp else 56.dp, end = if (rx) 40.dp else 0.dp)
                        .background(Sha.meshScan, Sha.shape)
                        .border(1.dp, meshInk(peerId).copy(alpha = 0.35f), Sha.shape)
                        .padding(8.dp)
                ) {
                    Text(m.content, color = Sha.pp, style = Sha.mono(11f))
                }
                MeshBubbleTail(
                    bubble, time, mark, if (wait) Sha.ppDim else Sha.faint,
                    if (wait) Mesh.getString(R.string.mesh_private_sealed) else null
                )
            }
        }
        is Mesh.PrivateItem.File ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                // File items get no status mark or description here; MeshFileRow handles
                // everything for them.
                MeshFileRow(peerId, it.f)
            }
    }
}
