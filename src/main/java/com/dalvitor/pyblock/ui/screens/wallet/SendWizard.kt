package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.crypto.AddressCheck
import com.dalvitor.pyblock.data.crypto.Contacts
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.util.PaymentUri
import com.dalvitor.pyblock.data.wallet.FeeEstimates
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.ui.components.GuardWindowTouches

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SendWizard(
    vm: WalletViewModel,
    initialWalletId: String? = null,
    initialChosenKeys: List<String> = emptyList(),
    initialInput: String = "",
    initialAmountSats: Long? = null,
    initialAmountText: String? = null,
    initialSendMax: Boolean = false,
    onSubmit: ((txid: String, feeSats: Long?) -> Unit)? = null,
    initialFocusedId: String? = null,
    onClose: () -> Unit,
) {
    GuardWindowTouches()
    val context = androidx.compose.ui.platform.LocalContext.current
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    val wallets by vm.wallets.collectAsState()
    val presets by FeeEstimates.presets.collectAsState()
    val btcQuote = btcQuote()
    // Normalise the input to a bare address. A payment URI gives the address plus any amount and
    // label; a URI whose scan decision is REFUSE is ignored and the raw text is used instead.
    val (prefillAddress, prefillSats, prefillLabel) = remember {
        val text = initialInput.trim()
        val uri = PaymentUri.parse(text)?.takeIf { it.scanDecision() != ChainTags.Decision.REFUSE }
        val raw = uri?.address ?: text
        Triple(
            AddressCheck.normalize(raw),
            initialAmountSats ?: uri?.amountSats,
            uri?.label,
        )
    }
    val amountUnitState = remember {
        // BTC when amount text is given, because that text is sanitized as BTC. Otherwise the
        // field holds whole sats.
        mutableStateOf(if (initialAmountText != null) SendMath.Unit.BTC else SendMath.Unit.SATS)
    }
    val addressState = remember { mutableStateOf(prefillAddress) }
    // Label given with the prefilled address. While the address is unchanged, a non-blank label
    // here wins over the contact book.
    val contactState = remember {
        mutableStateOf<Pair<String, String>?>(
            prefillLabel?.let { label -> label.takeIf { it.isNotBlank() }?.let { prefillAddress to it } }
        )
    }
    val amountTextState = remember { mutableStateOf(initialAmountText?.let { SendMath.sanitize(it, SendMath.Unit.BTC) } ?: prefillSats?.toString() ?: "") }
    val sendMaxState = remember { mutableStateOf(false) }
    val feeChoiceState = remember { mutableStateOf(FeeChoice.NORMAL) }
    val customFeeState = remember { mutableStateOf("") }
    // True until the first fee refresh has finished; a missing fee is only reported after that.
    val feesLoadingState = remember { mutableStateOf(true) }
    val chosenKeysState = remember { mutableStateOf(initialChosenKeys) }
    val utxosState = remember { mutableStateOf<List<UtxoInfo>>(emptyList()) }
    val coinsLoadedState = remember { mutableStateOf(false) }
    val refreshTickState = remember { mutableStateOf(0) }
    // The review step's transaction preview, keyed to the send it describes.
    val reviewedState = remember { mutableStateOf<Reviewed?>(null) }
    val previewingState = remember { mutableStateOf(false) }
    val previewErrorState = remember { mutableStateOf<String?>(null) }

    // While set, dismissing the sheet does nothing.
    val dismissBlockedState = remember { mutableStateOf(false) }
    val confirmKeyState = remember { mutableStateOf<String?>(null) }
    val sheetAnchorState = remember { mutableStateOf<Any?>(null) }
    val showQrState = remember { mutableStateOf(false) }
    val showScannerState = remember { mutableStateOf(false) }
    val contactsOpenState = remember { mutableStateOf(false) }
    val coinSelectOpenState = remember { mutableStateOf(false) }
    val scannedUriState = remember { mutableStateOf<String?>(null) }

    // A payment code counts as a valid recipient; its actual address is derived at review.
    // A valid recipient is named from the contact book unless a label for this address was given.
    val address = AddressCheck.normalize(addressState.value)
    val paymentCode = isPaymentCode(address)
    val validRecipient = paymentCode || AddressCheck.isValid(address)
    // The given label applies only while the normalized address still equals the one it came with.
    // Editing the address falls back to the contact book.
    val contactName = contactState.value?.takeIf { it.first == address && it.second.isNotBlank() }?.second
        ?: if (validRecipient) Contacts.nameFor(context, address) else null

    // Whether the recipient is one of this phone's own wallets.
    val isOwnWallet = wallets.any { it.address == address }

    val sendMaxNow = sendMaxState.value
    // Under Max the typed amount is ignored. What is sent comes from the plan, so it counts as 0
    // here.
    val amountSats = if (sendMaxNow) 0L else SendMath.parse(amountTextState.value, amountUnitState.value) ?: 0L
    val choice = feeChoiceState.value
    val feeRate = when (choice) {
        FeeChoice.ECONOMY -> presets?.slow
        FeeChoice.NORMAL -> presets?.normal
        FeeChoice.FAST -> presets?.fast
        FeeChoice.CUSTOM -> SendMath.clampCustom(customFeeState.value)
    }

    val walletById = wallets.associateBy { it.id }
    val initialWallet = initialWalletId?.let { walletById[it] }
    // Frozen and immature outputs never enter the send, nor do coins of wallets no longer on the phone.
    val allUtxos = utxosState.value
    val spendable = allUtxos.filter { !it.frozen && !it.immature && walletById.containsKey(it.walletId) }
    val coins = spendable.map { it.toCoin(walletById) }
    val selectedCoins = coins.filter { chosenKeysState.value.contains(it.key) }

    // While the coin listing is still in flight and nothing is selected, nothing is sendable.
    val coinsLoaded = coinsLoadedState.value
    // Plan stays None only while both conditions hold. Keys chosen up front let a plan form before
    // the listing finishes.
    val plan = if (!coinsLoaded && selectedCoins.isEmpty()) SendMath.Plan.None
        else SendMath.plan(coins, selectedCoins, initialWalletId, amountSats, sendMaxNow, feeRate)
    // The wallet the plan spends from — null for None.
    val planWalletId = (plan as? SendMath.Plan.Single)?.walletId
        ?: (plan as? SendMath.Plan.Coins)?.coins?.first()?.walletId
    // The coins the plan spends.
    val planCoins = SendMath.planCoins(plan, coins)
    // Picked coins count first; otherwise the given wallet's coins, otherwise every spendable coin.
    val selectedValue = when {
        selectedCoins.isNotEmpty() -> selectedCoins.sumOf { it.valueSats }
        initialWalletId != null -> coins.filter { it.walletId == initialWalletId }.sumOf { it.valueSats }
        else -> coins.sumOf { it.valueSats }
    }

    // Estimated fee of the planned spend.
    val estFeeForPlan = SendMath.estFeeForPlan(plan, coins, amountSats, sendMaxNow, feeRate)
    // What a Max send would deliver under this plan.
    val maxEstimate = SendMath.maxEstimate(plan, coins, feeRate)
    // Overspend is only judged after coins load, so a list still empty mid-load is not flagged.
    val overspend = coinsLoaded && SendMath.overspend(plan, amountSats, sendMaxNow, feeRate)
    // Positive but below the 546-sat dust floor.
    val dust = !sendMaxNow && amountSats in 1L..545L
    // Non-blank text that doesn't parse as an amount.
    val unparsable = !sendMaxNow && amountTextState.value.isNotBlank() &&
        SendMath.parse(amountTextState.value, amountUnitState.value) == null
    // The amount step may only advance to a send that can be reviewed.
    val canReview = validRecipient && feeRate != null && plan != SendMath.Plan.None && !overspend && !dust && !unparsable &&
        if (sendMaxNow) maxEstimate > 546L else amountSats > 0

    // Open straight on Review when asked to and the prefill has a valid recipient and an amount.
    val initialStep = if (initialSendMax && validRecipient && amountSats > 0) 3 else 1
    // Remembered, so the opening step is decided once. Later edits to the recipient or amount do
    // not move it.
    val stepState = remember { mutableStateOf(initialStep) }
    val step = stepState.value
    val canAdvance = when (step) {
        1 -> validRecipient
        2 -> canReview
        else -> true
    }

    // Identifies the funding side of the plan for the review key.
    val planKey = when (plan) {
        is SendMath.Plan.Single -> "s:${plan.walletId}"
        is SendMath.Plan.Coins -> "k:" + plan.coins.map { it.key }.sorted().joinToString(",")
        SendMath.Plan.None -> "-"
    }
    // Everything the preview turns on, as ONE key: the destination, the amount, the fee rate and
    // the coins it would spend. Change any of them and the preview no longer describes the send.
    val reviewKey = if (step != 3) "off" else listOf(
        address, amountSats, if (sendMaxNow) "max" else "-", feeRate ?: 0L, planKey,
        if (coinsLoaded) "1" else "0",
    ).joinToString("|")
    val reviewedNow = reviewedState.value
    // Confirm stays shut until the preview matches the send on screen and no new preview is running.
    val reviewMatches = reviewedNow != null && reviewedNow.key == reviewKey && !previewingState.value

    val noFeeMsg = stringResource(R.string.wiz_err_no_fee)
    val recipientErr = stringResource(R.string.wiz_err_recipient)
    val badPaynym = stringResource(R.string.wiz_bad_paynym)
    val fromNone = stringResource(R.string.wiz_from_none)
    val sendReason = stringResource(R.string.vault_reason_send)
    val notConfirmed = stringResource(R.string.vault_confirm_not_confirmed)
    val notifiedFailed = stringResource(R.string.wiz_notified_then_failed)
    val uncertainMsg = stringResource(R.string.wiz_notif_uncertain)
    val insufficientMsg = stringResource(R.string.wiz_err_insufficient)

    LaunchedEffect(Unit) {
        FeeEstimates.refresh()
        // Cleared only after the refresh returns, so the no-fee error waits for it.
        feesLoadingState.value = false
        // Without any estimate, fall back to a custom rate.
        if (FeeEstimates.presets.value == null) feeChoiceState.value = FeeChoice.CUSTOM
    }
    // UTXOs across this phone's wallets, loaded off the main thread. Re-runs when the wallet set
    // changes or the refresh tick moves.
    val walletIds = wallets.map { it.id }
    // Keyed on the id list, not the wallet objects, so changes to other wallet fields do not
    // reload UTXOs.
    LaunchedEffect(walletIds, refreshTickState.value) {
        // Uses the wallet list captured when this run started.
        val all = withContext(Dispatchers.IO) { loadAllUtxos(wallets, vm) }
        utxosState.value = all
        coinsLoadedState.value = true
        // Drop a selection the fresh set no longer offers, including now-frozen or now-immature coins.
        chosenKeysState.value = chosenKeysState.value.filter { k -> all.any { it.key == k && !it.frozen && !it.immature } }
    }

    val focusedIdState = remember { mutableStateOf<String?>(null) }

    DisposableEffect(Unit) {
        onDispose {
            // Release the wallet focused for the preview, unless it is the wallet the wizard opened on.
            focusedIdState.value?.takeIf { it != initialWalletId }?.let { vm.release(it) }
        }
    }

    // Builds the review preview for the send on screen whenever the review key changes.
    LaunchedEffect(reviewKey) {
        // The key is "off" off Review, but the step is read again here because it is live state.
        if (stepState.value != 3) return@LaunchedEffect
        val reviewed = reviewedState.value
        // Coming back to Review with an unchanged send keeps the preview already built instead of
        // asking the node again.
        if (reviewed?.key == reviewKey) return@LaunchedEffect
        // Clear the old preview and error before any check. A stale preview then never sits beside
        // a send that has since changed, and Confirm stays shut while this run decides.
        reviewedState.value = null
        previewErrorState.value = null
        // Return without an error. The review key carries the coins-loaded flag, so this effect
        // runs again once the listing arrives.
        if (!coinsLoadedState.value) return@LaunchedEffect
        val fee = feeRate
        if (fee == null) {
            // Before the first fee refresh ends, a missing rate is not an error yet. The key
            // includes the fee rate, so arriving estimates start a new run.
            if (!feesLoadingState.value) previewErrorState.value = noFeeMsg
            return@LaunchedEffect
        }
        if (!validRecipient) {
            previewErrorState.value = recipientErr
            return@LaunchedEffect
        }
        val destination: String
        var paynymIndex: Int? = null
        if (paymentCode) {
            // Derived yields the address to pay and its index. The index is kept in the preview
            // record.
            val derived = PaymentCode.nextWalletSendAddress(context, address)
            if (derived == null) {
                previewErrorState.value = badPaynym
                return@LaunchedEffect
            }
            destination = derived.first
            paynymIndex = derived.second
        } else {
            destination = address
        }
        // No funding wallet means Plan.None, so there is nothing to preview from.
        val walletId = planWalletId ?: run {
            previewErrorState.value = fromNone
            return@LaunchedEffect
        }
        // The plan's wallet may have left the phone since the coins were listed.
        val wallet = walletById[walletId] ?: run {
            previewErrorState.value = fromNone
            return@LaunchedEffect
        }
        // Read from state at run time. Sending Max is also part of the key, so the two agree.
        val sendMax = sendMaxState.value
        previewingState.value = true
        try {
            // The focused-id state is passed along so the dispose handler can release whatever
            // wallet this focuses.
            val node = ensureLive(vm, focusedIdState, wallet)
            // A Coins selection spends exactly these inputs, so the preview describes them too;
            // other plans leave the pick to the node.
            val preview = node.previewSend(
                to = destination,
                sats = amountSats,
                satVb = fee,
                sendMax = sendMax,
                fundingKeys = (plan as? SendMath.Plan.Coins)?.coins?.map { it.key },
                paymentCode = if (paymentCode) address else null,
            )
            reviewedState.value = Reviewed(
                preview, plan, walletId, destination, paynymIndex, fee, amountSats, sendMax, reviewKey,
            )
        } catch (e: CancellationException) {
            // A changed review key cancels this run. The cancellation is rethrown so a superseded
            // preview ends quietly instead of being shown as a send error.
            throw e
        } catch (e: Exception) {
            previewErrorState.value = describeSendError(notConfirmed, context, insufficientMsg, e)
        } finally {
            // Runs on every exit, including cancellation and errors, so the previewing flag cannot
            // keep Confirm shut.
            previewingState.value = false
        }
    }

    val onDismissSheet: () -> Unit = {
        if (!dismissBlockedState.value) {
            // A pending confirm does not survive stepping back.
            confirmKeyState.value = null
            // Dismissal only steps back. At step 1 it leaves the step as is, and closing the
            // wizard goes through onClose.
            if (stepState.value > 1) stepState.value = stepState.value - 1
        }
    }
    val onBack = {
        onBackPressed(onClose, onDismissSheet, dismissBlockedState, sheetAnchorState, scannedUriState, showScannerState, stepState)
    }

    FullScreenSheet(onBack = onBack) {
        WizardContent(
            btcQuote = btcQuote,
            onClose = onClose,
            sheetAnchorState = sheetAnchorState,
            scannedUriState = scannedUriState,
            showQrState = showQrState,
            showScannerState = showScannerState,
            amountUnitState = amountUnitState,
            addressState = addressState,
            contactState = contactState,
            sendMaxState = sendMaxState,
            amountTextState = amountTextState,
            dismissBlockedState = dismissBlockedState,
            stepState = stepState,
            paymentCode = paymentCode,
            address = address,
            validRecipient = validRecipient,
            contactName = contactName,
            isOwnWallet = isOwnWallet,
            selectedValue = selectedValue,
            initialWallet = initialWallet,
            selectedCoins = selectedCoins,
            clipboard = clipboard,
            amountSats = amountSats,
            maxEstimate = maxEstimate,
            overspend = overspend,
            unparsable = unparsable,
            dust = dust,
            plan = plan,
            walletById = walletById,
            coins = coins,
            feeRate = feeRate,
            estFeeForPlan = estFeeForPlan,
            context = context,
            spendable = spendable,
            planCoins = planCoins,
            coinsLoaded = coinsLoadedState,
            contactsOpenState = contactsOpenState,
            chosenKeysState = chosenKeysState,
            coinSelectOpenState = coinSelectOpenState,
            presets = presets,
            feesLoadingState = feesLoadingState,
            feeChoiceState = feeChoiceState,
            customFeeState = customFeeState,
            reviewedState = reviewedState,
            wallets = wallets,
            previewingState = previewingState,
            previewErrorState = previewErrorState,
            allUtxos = allUtxos,
            confirmKeyState = confirmKeyState,
            canAdvance = canAdvance,
            reviewMatches = reviewMatches,
            vm = vm,
            sendReason = sendReason,
            notConfirmed = notConfirmed,
            onSubmit = onSubmit,
            initialFocusedId = initialFocusedId,
            notifiedFailed = notifiedFailed,
            uncertainMsg = uncertainMsg,
            insuffiMsg = insufficientMsg,
            onDismissSheet = onDismissSheet,
            focusedIdState = focusedIdState,
            refreshTickState = refreshTickState,
        )
    }

    if (contactsOpenState.value) ContactsSheet(
        onPick = { contact ->
            addressState.value = contact.value
            contactState.value = contact.value to contact.name
        },
        onDismiss = { contactsOpenState.value = false },
    )

    // Coin picker — scoped to the funding wallet when one was given, every spendable coin otherwise.
    if (coinSelectOpenState.value) {
        // Frozen and immature coins are already excluded, since scoping starts from the spendable
        // list.
        val scoped = spendable.filter { initialWalletId == null || it.walletId == initialWalletId }
        CoinSelectDialog(
            coins = scoped,
            selected = chosenKeysState.value,
            onToggle = { k ->
                // A selection stays within one wallet: a pick from another wallet starts a new selection.
                val picked = scoped.firstOrNull { it.key == k }?.walletId
                val cur = chosenKeysState.value
                val sameWallet = cur.all { q -> scoped.firstOrNull { it.key == q }?.walletId == picked }
                chosenKeysState.value = if (cur.contains(k)) cur - k else if (sameWallet) cur + k else listOf(k)
            },
            onClearAll = { chosenKeysState.value = emptyList() },
            onDismiss = { coinSelectOpenState.value = false },
            multisigUnit = stringResource(R.string.wiz_coins_one_address),
        )
    }

}
