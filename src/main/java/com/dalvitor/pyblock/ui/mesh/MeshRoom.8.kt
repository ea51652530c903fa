package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshChatMessage
import com.dalvitor.pyblock.data.mesh.MeshM1Ux
import com.dalvitor.pyblock.data.mesh.MeshPayRequests
import com.dalvitor.pyblock.data.mesh.MeshTxRelay
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

@Composable
fun MeshRoom(
    modifier: Modifier = Modifier,
    onPay: (address: String, amountSat: Long, btcText: String) -> Unit,
) {
    val enabled by Mesh.enabledState.collectAsState()
    val turnOn = rememberMeshTurnOn()
    val status by Mesh.status.collectAsState()
    val peers by Mesh.peers.collectAsState()
    val timeline by Mesh.timeline.collectAsState()
    val unread by Mesh.unread.collectAsState()

    // Null means the room is shown; a peer hex means that DM thread replaces the room.
    var sheetPeer by remember { mutableStateOf<String?>(null) }
    var showStatusSheet by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf<MeshChatMessage?>(null) }
    var showPeopleSheet by remember { mutableStateOf(false) }
    var showPayRequests by remember { mutableStateOf(false) }
    var showNewSheet by remember { mutableStateOf(false) }
    var composerText by remember { mutableStateOf("") }
    var heardPayRequest by remember { mutableStateOf<MeshPayRequests.Heard?>(null) }
    val threads by Mesh.threads.collectAsState()

    // The Bluetooth radio state is passed as false here.
    val roomState = MeshM1Ux.roomState(
        enabled = enabled,
        bluetoothOn = false,
        status = status,
        peerCount = peers.size,
    )

    if (!enabled) {
        // Off state: what the mesh is, one button to turn it on, and where
        // the setting lives.
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(
                    14.dp, Alignment.CenterVertically),
            ) {
                NearbyGlyph(Sha.ppDim, 34.dp)
                Text(
                    stringResource(R.string.mesh_room_off),
                    color = Sha.fg,
                    textAlign = TextAlign.Center,
                    style = Sha.mono(11f),
                )
                LineText(
                    stringResource(R.string.mesh_turn_on),
                    Sha.mono(12f, FontWeight.ExtraBold),
                    Sha.bg,
                    Modifier
                        .heightIn(min = 48.dp)
                        .background(Sha.pp, Sha.shape)
                        .clickableNoRipple(stringResource(R.string.mesh_turn_on)) {
                            // The haptic fires before turn-on starts, so the tap is felt even if
                            // the permission prompt takes over.
                            Haptics.tap(); turnOn.start()
                        }
                        .padding(horizontal = 22.dp, vertical = 15.dp),
                    textAlign = TextAlign.Center,
                )
                // Shown after the Bluetooth permission was denied.
                if (turnOn.denied) {
                    Text(
                        stringResource(R.string.mesh_status_no_permission),
                        color = Sha.danger,
                        textAlign = TextAlign.Center,
                        style = Sha.mono(9f, FontWeight.ExtraBold),
                    )
                }
                Text(
                    stringResource(R.string.mesh_room_off_where, stringResource(R.string.settings_title), stringResource(R.string.mesh_page_title)),
                    color = Sha.ppDim,
                    textAlign = TextAlign.Center,
                    style = Sha.mono(9f),
                )
            }
        }
        // Nothing below runs while the mesh is off, so sheet and thread state stay untouched until
        // it is enabled.
        return
    }

    // Inside a DM thread: it replaces the whole room.
    sheetPeer?.let { peerHex ->
        MeshThread(peerHex, modifier, onBack = { sheetPeer = null })
        // While a thread is open, neither the room nor any sheet is composed. Sheet flags keep
        // their values and reappear on return.
        return
    }
    if (showStatusSheet) {
        MeshStatusSheet(onDismiss = { showStatusSheet = false })
    }
    reporting?.let { chat ->
        MeshMessageActions(
            nickname = chat.senderNickname,
            onReply = { composerText = "@" + chat.senderNickname + " " },
            onOpenDm = { sheetPeer = chat.senderPeerID },
            onReport = { Mesh.reportMessage(chat) },
            onBlock = { Mesh.block(chat.senderPeerID) },
            onDismiss = { reporting = null },
        )
    }
    if (showPeopleSheet) {
        MeshPeopleSheet(
            onDismiss = { showPeopleSheet = false },
            onOpenPeer = { peerHex ->
                showPeopleSheet = false
                sheetPeer = peerHex
            },
        )
    }
    if (showPayRequests) {
        MeshPayRequestSheet(onDismiss = { showPayRequests = false })
    }
    if (showNewSheet) {
        MeshNewSheet(
            onDismiss = { showNewSheet = false },
            onChoose = { choice ->
                showNewSheet = false
                when (choice) {
                    MeshNewChoice.ROOM -> Unit
                    MeshNewChoice.DM -> showPeopleSheet = true
                    MeshNewChoice.PAY_REQUEST -> {
                        showPayRequests = true
                    }
                }
            })
    }
    // Pay a heard request: remember the requesting peer for the address,
    // then hand over to the regular send path.
    heardPayRequest?.let { heard ->
        MeshTxRelay.notePayTarget(heard.req.address, heard.peer)
        // Clearing the request before paying keeps this block from running again on the next
        // recomposition; otherwise onPay would fire on every redraw while the request stayed set.
        heardPayRequest = null
        // The amount in sats is passed along with its formatted BTC text, so the send path
        // receives both forms.
        onPay(heard.req.address, heard.req.amt, btcShown(heard.req.amt))
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Sha.ink)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Status line, nearby pay requests and the channel row.
            val short = meshStatusShort(status, peers)
            val color = meshStatusColor(status, peers)
            MeshStatusLine(roomState, short, color,
                onInfo = { showStatusSheet = true },
                modifier = Modifier.fillMaxWidth(),
            )
            NearbyPayRequests(
                onSeeAll = { showPeopleSheet = true },
                onPay = { heardPayRequest = it },
            )
            MeshChannelRow(onNew = { showNewSheet = true }) {
                // Threads with peers that are no longer nearby and not blocked.
                val peerThreads = threads.filterKeys { pid ->
                    peers.none { it.peerID == pid } && !Mesh.isBlockedPeer(pid)
                }
                val chips = peers.map { it.peerID } + peerThreads.keys
                // This counts peers with unread messages, not messages. For example, 3 nearby
                // peers plus 2 away threads, with unread holding one nearby and one away peer,
                // gives a badge of 2.
                val unreadChips = chips.count { it in unread }
                // The label shows only the nearby count, while the badge also covers away threads.
                MeshPill(stringResource(R.string.mesh_room_nearby) + " · " + peers.size,
                    if (unreadChips > 0) unreadChips else 0, selected = true,
                    icon = { tint -> NearbyGlyph(tint, 11.dp) },
                    onClick = { showPeopleSheet = true })
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Sha.line),
        )
        // The state card's action uses the same turn-on flow as the off-state button.
        MeshStateCard(roomState, onAction = { turnOn.start() })
        MeshNearbyBanner()
        // Privacy line: persistent, above the input, not dismissible.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Sha.warn.copy(alpha = 0.06f))
                .padding(horizontal = 16.dp, vertical = 5.dp)
                .semantics(mergeDescendants = true) { contentDescription = "" },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OpenLockGlyph(Sha.warn, 11.dp)
            Spacer(Modifier.width(6.dp))
            LineText(
                stringResource(R.string.mesh_room_public_line),
                Sha.mono(8f, FontWeight.ExtraBold),
                Sha.warn,
            )
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Sha.line),
        )

        // Nickname errors fall back to "" instead of throwing during composition. The value is
        // only recomputed when enabled or status changes.
        val me = remember(enabled, status) { runCatching { Mesh.nickname() }.getOrDefault("") }
        // Keeps the newest message in view.
        val listState = rememberLazyListState()
        // This is keyed on the message count, so a timeline of the same size with different
        // content does not scroll. The empty check avoids scrolling to index -1.
        LaunchedEffect(timeline.size) {
            if (timeline.isNotEmpty()) {
                listState.animateScrollToItem(timeline.size - 1)
            }
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An empty timeline still gives the list one zero-height item.
            if (timeline.isEmpty()) {
                item { Box(Modifier.height(0.dp)) }
            }
            // Message ids must be unique within the timeline, because LazyColumn rejects a key
            // that is used twice.
            items(timeline, key = { it.id }) { chat ->
                MeshChatRow(
                    chat, me, peers,
                    onReply = { composerText = "@" + chat.senderNickname + " " },
                    onActions = { reporting = chat },
                )
            }
        }
        val composerMode = MeshM1Ux.composer(roomState)
        when (composerMode) {
            MeshM1Ux.Composer.HIDDEN -> Unit
            else -> MeshComposer(
                composerText,
                { composerText = it },
                null,
                2000,
                stringResource(
                    when {
                        // The disabled hint is checked first, so it wins over the searching hint
                        // when both apply.
                        composerMode == MeshM1Ux.Composer.DISABLED -> R.string.m1u_composer_disabled
                        roomState == MeshM1Ux.RoomState.SEARCHING -> R.string.m1u_searching_hint
                        else -> R.string.mesh_room_placeholder
                    }
                ),
                // A disabled composer keeps its hint visible but cannot send.
                composerMode == MeshM1Ux.Composer.ACTIVE,
            ) {
                // The callback always reports true; the result of sendPublic is not consulted
                // here.
                Mesh.sendPublic(it)
                true
            }
        }
    }
}
