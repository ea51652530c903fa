/*
 * Handles the chat-handle claim and check buttons, and hosts the activity launches for Amber
 * signing requests. Both click handlers share one busy flag: they return early while it is set,
 * set it, then launch a suspend function that clears it and writes a text-and-colour pair to the
 * shared message state. The check path first validates the draft locally through
 * Perks.handleProblem and only queries the handle host when no problem is found. AmberIntentHost
 * watches AmberBridge.pending, launches each request's intent once and passes the activity result
 * back through AmberBridge.answer.
 */
package com.dalvitor.pyblock.ui.sha

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.dalvitor.pyblock.data.nostr.AmberBridge
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.perks.Nip05Resolver
import com.dalvitor.pyblock.data.perks.PerkApi
import com.dalvitor.pyblock.data.perks.claimHandle
import com.dalvitor.pyblock.data.perks.Perks
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.ui.screens.pro.PaywallBus
import com.dalvitor.pyblock.ui.screens.pro.PaywallContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun handleNameText(handle: MutableState<String>): String = handle.value

private fun isHandleBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setHandleBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun setHandleMessage(handleMsg: MutableState<Pair<String, Color>?>, value: Pair<String, Color>?) {
    handleMsg.value = value
}

private fun handleSubmitClick(
    scope: CoroutineScope,
    handleBusy: MutableState<Boolean>,
    handleInput: String,
    client: NostrClient,
    handle: MutableState<String>,
    handleMsg: MutableState<Pair<String, Color>?>,
) {
    // Setting the flag before launching means a second tap arriving before the coroutine starts is
    // ignored rather than sending a duplicate claim.
    if (isHandleBusy(handleBusy)) return
    setHandleBusy(handleBusy, true)
    scope.launch { submitHandle(handleInput, client, handleBusy, handle, handleMsg) }
}

private fun handleCheckClick(
    handleInput: String,
    scope: CoroutineScope,
    handleBusy: MutableState<Boolean>,
    handleDraft: MutableState<String>,
    problemText: Map<Perks.HandleProblem, String>,
    handleMsg: MutableState<Pair<String, Color>?>,
    client: NostrClient,
    nameText: String,
    isHandleAdmin: MutableState<Boolean>,
) {
    if (isHandleBusy(handleBusy)) return
    // A local problem is reported without touching the busy flag or the network, so the user can
    // edit and retry at once.
    val problem = Perks.handleProblem(handleNameText(handleDraft), handleInput)
    if (problem != null) {
        setHandleMessage(handleMsg, problemText.getValue(problem) to Sha.warn)
        // The short-handle case shows the warning and also opens the paywall for the SHORT_HANDLE
        // tier gate.
        if (problem == Perks.HandleProblem.SHORT_WHALE_ONLY) PaywallBus.present(PaywallContext.gate(TierGate.SHORT_HANDLE))
        return
    }
    setHandleBusy(handleBusy, true)
    // Clears any earlier result so a stale message does not linger while the lookup runs.
    setHandleMessage(handleMsg, null)
    scope.launch {
        checkHandle(client, nameText, handleDraft, handleBusy, isHandleAdmin, handleMsg)
    }
}

/**
 * Claims [name] for [client]; the busy flag clears either way, [handle] takes the name when the
 * server grants it and [handleMsg] tells the outcome.
 */
internal suspend fun submitHandle(
    name: String,
    client: NostrClient,
    handleBusy: MutableState<Boolean>,
    handle: MutableState<String>,
    handleMsg: MutableState<Pair<String, Color>?>,
) {
    val err = PerkApi.claimHandle(client, name)
    // The flag is cleared before the outcome is inspected, so the button is released whether the
    // claim succeeded or returned an error text.
    setHandleBusy(handleBusy, false)
    if (err == null) {
        handle.value = name
        setHandleMessage(handleMsg, Perks.nip05(name) to Sha.ok)
    } else setHandleMessage(handleMsg, err to Sha.warn)
}

/**
 * Asks the handle host who holds [handleDraft]'s name: nobody → [nameText] (the name is free),
 * [client] itself → [isHandleAdmin], someone else → taken.
 */
internal suspend fun checkHandle(
    client: NostrClient,
    nameText: String,
    handleDraft: MutableState<String>,
    handleBusy: MutableState<Boolean>,
    isHandleAdmin: MutableState<Boolean>,
    handleMsg: MutableState<Pair<String, Color>?>,
) {
    val name = handleDraft.value
    val holder = Nip05Resolver.pubkey(name)
    setHandleBusy(handleBusy, false)
    // Admin status is true only when the resolved holder equals this client's own pubkey.
    isHandleAdmin.value = holder == client.myPubkey
    // For example, an unheld name shows nameText in the ok colour, a name held by this client
    // shows its NIP-05 address, and any other holder shows the "taken" error in the warning
    // colour.
    setHandleMessage(handleMsg, when (holder) {
        null -> nameText to Sha.ok
        client.myPubkey -> Perks.nip05(name) to Sha.ok
        else -> PerkApi.handleErrorText("taken") to Sha.warn
    })
}

private fun readAmberRequest(pending: State<AmberBridge.Request?>): AmberBridge.Request? = pending.value

/** The live Amber flow. The signer itself renders inside Amber; this is our half — launch each
 *  pending request, receive its result, hand it to the bridge. */
@Composable
fun AmberIntentHost() {
    val pending = AmberBridge.pending.collectAsState()
    val current = remember { mutableStateOf<AmberBridge.Request?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val value = current.value
        if (value != null) {
            AmberBridge.answer(value, if (r.resultCode == Activity.RESULT_OK) r.data else null)
        }
        // Clearing the launched request lets a later request with the same identity be launched.
        current.value = null
    }
    // Registered as a host while this runs.
    DisposableEffect(Unit) {
        // AmberBridge.hosts counts composed hosts, going up on entry and down on dispose.
        AmberBridge.hosts = AmberBridge.hosts + 1
        onDispose { AmberBridge.hosts = AmberBridge.hosts - 1 }
    }
    // Keyed on the pending request, so the effect restarts whenever the bridge publishes a
    // different one.
    LaunchedEffect(readAmberRequest(pending)) {
        val request = readAmberRequest(pending) ?: return@LaunchedEffect
        // Each request is launched once; a launch that fails answers it empty.
        if (current.value === request) return@LaunchedEffect
        current.value = request
        // If launching throws, for instance when no activity can handle the intent, the request is
        // answered with null so its waiter is not left pending.
        runCatching { launcher.launch(request.intent) }.onFailure {
            current.value = null
            AmberBridge.answer(request, null)
        }
    }
}
