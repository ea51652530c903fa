package com.dalvitor.pyblock.ui.screens.payjoin

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.ChatNames
import com.dalvitor.pyblock.data.nostr.PayJoinCoordinator
import com.dalvitor.pyblock.data.nostr.PayJoinState
import com.dalvitor.pyblock.data.store.HideAmounts
import com.dalvitor.pyblock.data.store.PayJoinReservations
import com.dalvitor.pyblock.data.wallet.FeeEstimates
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.data.wallet.WalletSyncManager
import com.dalvitor.pyblock.ui.components.RetroTextField
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.chat.ShaSheet
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.ShaMark
import com.dalvitor.pyblock.ui.sha.ShaNote
import com.dalvitor.pyblock.ui.sha.ShaSheetButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The collaborative-send sheets, drawn over the app while the PayJoin switch is on: a PayJoin offer from a chat
 * peer asks for consent with one of this phone's coins; a send the user set up ([PayJoinCoordinator.offer]) shows
 * the send sheet until it is closed.
 */
@Composable
fun PayJoinConsentHost() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sessions by PayJoinCoordinator.sessions.collectAsState()
    val draft by PayJoinCoordinator.draft.collectAsState()
    val closed = remember { mutableStateOf(emptySet<String>()) }
    val inbound = sessions.values.firstOrNull { !it.outbound && it.id !in closed.value && it.state !is PayJoinState.Aborted }
    if (inbound == null && draft == null) return
    // The coin lists need the wallets' nodes running.
    LaunchedEffect(Unit) { WalletSyncManager.resumeAll(context) }
    val coins = spendableCoins(context)
    if (inbound != null) {
        val picked = remember(inbound.id) { mutableStateOf<String?>(null) }
        val accepted = remember(inbound.id) { mutableStateOf(inbound.state != PayJoinState.Requested) }
        val onClose = {
            // Closing before consenting turns the offer down.
            if (inbound.state == PayJoinState.Requested) PayJoinCoordinator.decline(inbound.id)
            closed.value += inbound.id
        }
        ShaSheet(stringResource(R.string.pj_receive_title), onClose = onClose) {
            consentSheetColumn(peerName(context, inbound.peer), inbound.amountSats, inbound.id, inbound.state, coins,
                picked, accepted, onClose, scope, context)
        }
        return
    }
    val d = draft ?: return
    val presets by FeeEstimates.presets.collectAsState()
    LaunchedEffect(Unit) { FeeEstimates.refresh() }
    val amountText = remember(d) { mutableStateOf(d.amountSats?.toString() ?: "") }
    val selected = remember(d) { mutableStateOf(emptySet<String>()) }
    val sessionId = remember(d) { mutableStateOf<String?>(null) }
    val error = remember(d) { mutableStateOf<String?>(null) }
    ShaSheet(stringResource(R.string.pj_send_title), onClose = { PayJoinCoordinator.closeDraft() }) {
        // Without the backend's estimate the send goes at the network's minimum relay rate.
        sendSheetColumn(d.peer, peerName(context, d.peer), coins, presets?.normal ?: 1L, sessionId.value?.let { sessions[it] },
            amountText, selected, sessionId, error, scope, context)
    }
}

/** The peer's chat name, or "someone". */
@Composable
private fun peerName(ctx: Context, peer: String): String =
    runCatching { ChatNames.all(ctx)[peer] }.getOrNull() ?: stringResource(R.string.pj_someone)

private fun sats(v: Long): String = HideAmounts.hide(String.format("%,d sats", v))

/** This phone's coins a collaborative send may use: neither frozen, immature nor held by another session. */
@Composable
private fun spendableCoins(ctx: Context): List<UtxoInfo> {
    val nodes = remember { WalletSyncManager.nodesForAllWallets(ctx).map { it.second } }
    // Reading each node's version makes the list follow the nodes' syncs.
    nodes.forEach { it.txCacheVersion }
    val held = PayJoinReservations.allReserved
    return nodes.flatMap { it.unspentOutputs() }.filter { !it.frozen && !it.immature && it.key !in held }
}

/** One coin of a coin list: its amount and label, marked when [selected]; tapping calls [onClick]. */
@Composable
internal fun coinRow(u: UtxoInfo, selected: Boolean, onClick: () -> Unit) {
    val color = if (selected) Sha.pp else Sha.line
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).border(1.dp, color, Sha.shape)
            .clickableNoRipple(u.key, onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShaMark(color, 10.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            ShaLine(sats(u.valueSats), Sha.mono(12f, FontWeight.ExtraBold), Sha.fg)
            ShaLine(u.label.ifEmpty { u.walletLabel.ifEmpty { u.key.take(20) + "…" } }, Sha.mono(9f), Sha.ppDim)
        }
    }
}

/**
 * The consent sheet of offer [sessionId]: what [peerName] wants to pay, this phone's [coins] to pick one from,
 * and the consent (behind the vault) or the offer's progress once given.
 */
@Composable
internal fun consentSheetColumn(
    peerName: String,
    amountSats: Long,
    sessionId: String,
    state: PayJoinState,
    coins: List<UtxoInfo>,
    pickedKeyState: MutableState<String?>,
    acceptedState: MutableState<Boolean>,
    onClose: () -> Unit,
    scope: CoroutineScope,
    context: Context,
) {
    ShaLine(stringResource(R.string.pj_wants_to_pay, peerName, sats(amountSats)), Sha.mono(12f, FontWeight.ExtraBold), Sha.fg)
    ShaNote(stringResource(R.string.pj_receive_intro))
    if (acceptedState.value) {
        ShaNote(statusText(state), if (state is PayJoinState.Aborted) Sha.warn else Sha.ok)
        return
    }
    ShaNote(stringResource(R.string.pj_verify_payer), Sha.warn)
    ShaNote(stringResource(if (coins.isEmpty()) R.string.pj_no_coins_contribute else R.string.pj_contribute_a_coin))
    LazyColumn(Modifier.heightIn(max = 260.dp)) {
        items(coins.size, key = ConsentItemKeyAt({ it.key }, coins), contentType = ConsentItemContentTypeAt(ConsentNoContentType, coins)) {
            ConsentCoinItem(coins, pickedKeyState)(this, it)
        }
    }
    val coin = coins.firstOrNull { it.key == pickedKeyState.value }
    if (coin != null) {
        ShaSheetButton(stringResource(R.string.pj_contribute), Sha.pp, filled = true) {
            scope.launch { acceptPayJoinInbound(context, sessionId, coin, acceptedState) }
        }
    }
    ShaSheetButton(stringResource(R.string.pj_decline), Sha.ppDim, onClick = onClose)
}

/**
 * The send sheet of a collaborative payment to [peer]: the amount, the [coins] to pay from and the start (behind
 * the vault); once started, the [session]'s progress and the plain payment for when the peer doesn't finish.
 */
@Composable
internal fun sendSheetColumn(
    peer: String,
    peerName: String,
    coins: List<UtxoInfo>,
    feeRate: Long,
    session: PayJoinCoordinator.Session?,
    amountText: MutableState<String>,
    selectedKeys: MutableState<Set<String>>,
    sessionIdState: MutableState<String?>,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
) {
    ShaNote(stringResource(R.string.pj_send_intro, peerName), Sha.fg)
    if (session != null) {
        ShaNote(statusText(session.state), if (session.state is PayJoinState.Aborted) Sha.warn else Sha.ok)
        if (session.state !is PayJoinState.Broadcast && session.original != null) {
            ShaSheetButton(stringResource(R.string.pj_send_normally), Sha.pp) {
                scope.launch { broadcastAfterAuthorization(context, session.id) }
            }
        }
        return
    }
    RetroTextField(amountText.value, { v -> amountText.value = v.filter { it.isDigit() } }, stringResource(R.string.pj_amount_hint))
    ShaNote(stringResource(R.string.pj_verify_contact), Sha.warn)
    ShaNote(stringResource(if (coins.isEmpty()) R.string.pj_no_coins else R.string.pj_contribute_coins))
    val row = remember(coins) { CoinRowItem(coins, selectedKeys) }
    LazyColumn(Modifier.heightIn(max = 260.dp)) {
        items(coins.size, key = SendItemKeyAt({ it.key }, coins), contentType = SendItemContentTypeAt(SendNoContentType, coins)) {
            row(this, it)
        }
    }
    val chosen = coins.filter { it.key in selectedKeys.value }
    if (chosen.isNotEmpty()) ShaNote(stringResource(R.string.pj_selected, chosen.size, sats(chosen.sumOf { it.valueSats })))
    // The coordinator takes one wallet's coins per send.
    val oneWallet = chosen.map { it.walletId }.distinct().size == 1
    if (chosen.isNotEmpty() && !oneWallet) ShaNote(stringResource(R.string.pj_single_address), Sha.warn)
    errorState.value?.let { ShaNote(it, Sha.warn) }
    val amount = amountText.value.toULongOrNull()
    if (amount != null && oneWallet) {
        ShaSheetButton(stringResource(R.string.pj_send_together), Sha.pp, filled = true) {
            errorState.value = null
            scope.launch { startPayJoinSend(context, peer, amount, feeRate, chosen, chosen.first().walletId, sessionIdState, errorState) }
        }
    }
}

@Composable
private fun statusText(state: PayJoinState): String = when (state) {
    is PayJoinState.Broadcast -> stringResource(R.string.pj_status_sent, state.txid)
    is PayJoinState.Aborted -> stringResource(R.string.pj_status_stopped, state.reason)
    else -> stringResource(R.string.pj_working)
}
