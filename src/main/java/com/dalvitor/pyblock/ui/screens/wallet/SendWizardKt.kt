/*
 * Runs a three-step send flow (recipient, amount, review) inside a column, together with the back
 * and close rules around it. sendWizardContent reads state holders owned by its caller and shows
 * one view at a time: the result screen, an air-gap PSBT export, a QR scanner, or the stepped
 * wizard with its footer buttons. WizardContent only forwards its arguments to sendWizardContent
 * under other names. Scans and pastes go through accept, which fills the recipient, its extras and
 * the amount; the review step computes a privacy reading, and the confirm button passes everything
 * to submit through confirmSend. The broadcasting flag stops handleSendBack, the ✕ and the confirm
 * button while a send is running, and the lowercase wrappers at the end cast loosely typed
 * arguments back and run one step's composable with a given composer and change flags.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.dalvitor.pyblock.data.wallet.PrivacyScore
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.Contacts
import com.dalvitor.pyblock.data.store.PayJoinReservations
import com.dalvitor.pyblock.data.wallet.FeeEstimates
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.data.wallet.SentStore
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.QrScanner
import com.dalvitor.pyblock.ui.components.TxCelebrationOverlay
import com.dalvitor.pyblock.ui.components.WalletArrow
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.mesh.NearbyAddressAsk
import com.dalvitor.pyblock.ui.screens.airgap.AirGapExportScreen
import com.dalvitor.pyblock.ui.sha.Sha

/*
 * Back handling for the send wizard: nothing happens while broadcasting;
 * otherwise an open export or scanner closes first, then the wizard steps
 * back, and from the first step (or the result) the wizard closes.
 */
internal fun handleSendBack(
    onClose: () -> Unit,
    onStepBack: () -> Unit,
    broadcastingState: MutableState<Boolean>,
    outcomeState: MutableState<SendOutcome?>,
    airGapPsbtState: MutableState<String?>,
    scanningState: MutableState<Boolean>,
    stepState: MutableState<Int>,
) {
    // While a broadcast runs, every back press is ignored, so neither the step nor the open
    // overlay can change in the middle of a send.
    if (!broadcastingState.value) {
        // This is the plain wizard state, with no result, export or scanner open. For example, a
        // back press on step 3 calls onStepBack (to step 2), and one on step 1 calls onClose.
        if (outcomeState.value == null && airGapPsbtState.value == null && !scanningState.value) {
            if (stepState.value > 1) {
                onStepBack()
            } else {
                onClose()
            }
        } else if (airGapPsbtState.value != null) {
            airGapPsbtState.value = null
        } else if (scanningState.value) {
            // Closing the scanner returns to whichever step was showing, since stepState is
            // untouched.
            scanningState.value = false
        } else {
            // Reached only when a result is showing with no export or scanner open; back then
            // closes the wizard instead of returning to review.
            onClose()
        }
    }
}

/** The ✕ of the wizard: closes it unless a broadcast is running. */
private fun closeSend(onDone: () -> Unit, broadcastingState: MutableState<Boolean>) {
    // The ✕ stays drawn and clickable during a broadcast, so this check is what makes a tap then
    // do nothing, not even the haptic.
    if (!broadcastingState.value) {
        Haptics.tap()
        onDone()
    }
}

/**
 * The confirm button of the review step: submits the reviewed send while [enabled]; the messages
 * and state holders go on to [submit] as it names them.
 */
internal fun confirmSend(
    enabled: Boolean,
    canSubmit: Boolean,
    wallets: Map<String, VanityWallet>,
    context: Context,
    usePeer: Boolean,
    recipient: String,
    name: String?,
    model: WalletViewModel,
    reviewedState: MutableState<Reviewed?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    vaultReason: String,
    notifiedThenFailed: String,
    insufficient: String,
    notConfirmed: String,
    onSent: ((String, Long) -> Unit)?,
    focusedIdState: MutableState<String?>,
    payPeer: String?,
    resultState: MutableState<SendOutcome?>,
    celebratingState: MutableState<Boolean>,
    reloadCoinsState: MutableState<Int>,
    notifUncertain: String,
) {
    // The footer wires this handler even when the button looks disabled, so this early return is
    // what keeps such taps from submitting anything.
    if (!enabled) return
    // The arguments go to submit in a different order from this function's own parameters
    // (notifUncertain comes before notifiedThenFailed, and insufficient comes last), so any change
    // to either list must be checked against submit's signature.
    submit(
        canSubmit, wallets, context, usePeer, recipient, name, model, reviewedState, busyState,
        errorState, vaultReason, notifUncertain, notifiedThenFailed, notConfirmed, onSent,
        focusedIdState, payPeer, resultState, celebratingState, reloadCoinsState, insufficient,
    )
}

/**
 * The send wizard's body inside its full-screen sheet, under the names [SendWizard] holds its
 * state by; draws through [sendWizardContent].
 */
@Composable
internal fun ColumnScope.WizardContent(
    btcQuote: Double?,
    onClose: () -> Unit,
    sheetAnchorState: MutableState<SendOutcome?>,
    scannedUriState: MutableState<String?>,
    showQrState: MutableState<Boolean>,
    showScannerState: MutableState<Boolean>,
    amountUnitState: MutableState<SendMath.Unit>,
    addressState: MutableState<String>,
    contactState: MutableState<Pair<String, String>?>,
    sendMaxState: MutableState<Boolean>,
    amountTextState: MutableState<String>,
    dismissBlockedState: MutableState<Boolean>,
    stepState: MutableState<Int>,
    paymentCode: Boolean,
    address: String,
    validRecipient: Boolean,
    contactName: String?,
    isOwnWallet: Boolean,
    selectedValue: Long,
    initialWallet: VanityWallet?,
    selectedCoins: List<SendMath.Coin>,
    clipboard: ClipboardManager,
    amountSats: Long,
    maxEstimate: Long,
    overspend: Boolean,
    unparsable: Boolean,
    dust: Boolean,
    plan: SendMath.Plan,
    walletById: Map<String, VanityWallet>,
    coins: List<SendMath.Coin>,
    feeRate: Long?,
    estFeeForPlan: Long,
    context: Context,
    spendable: List<UtxoInfo>,
    planCoins: List<SendMath.Coin>,
    coinsLoaded: MutableState<Boolean>,
    contactsOpenState: MutableState<Boolean>,
    chosenKeysState: MutableState<List<String>>,
    coinSelectOpenState: MutableState<Boolean>,
    presets: State<FeeEstimates.Presets?>,
    feesLoadingState: MutableState<Boolean>,
    feeChoiceState: MutableState<FeeChoice>,
    customFeeState: MutableState<String>,
    reviewedState: MutableState<Reviewed?>,
    wallets: State<List<VanityWallet>>,
    previewingState: MutableState<Boolean>,
    previewErrorState: MutableState<String?>,
    allUtxos: MutableState<List<UtxoInfo>>,
    confirmKeyState: MutableState<String?>,
    canAdvance: Boolean,
    reviewMatches: Boolean,
    vm: WalletViewModel,
    sendReason: String,
    notConfirmed: String,
    onSubmit: ((String, Long) -> Unit)?,
    initialFocusedId: String?,
    notifiedFailed: String,
    uncertainMsg: String,
    insuffiMsg: String,
    onDismissSheet: () -> Unit,
    focusedIdState: MutableState<String?>,
    refreshTickState: MutableState<Int>,
) = sendWizardContent(
    btcQuote, onClose, sheetAnchorState, scannedUriState, showQrState, showScannerState,
    amountUnitState, addressState, contactState, sendMaxState, amountTextState, dismissBlockedState,
    stepState, paymentCode, address, validRecipient, contactName, isOwnWallet, selectedValue,
    initialWallet, selectedCoins, clipboard, amountSats, maxEstimate, overspend, unparsable, dust,
    plan, walletById, coins, feeRate, estFeeForPlan, context, spendable, planCoins, coinsLoaded,
    contactsOpenState, chosenKeysState, coinSelectOpenState, presets, feesLoadingState,
    feeChoiceState, customFeeState, reviewedState, wallets, previewingState, previewErrorState,
    allUtxos, confirmKeyState, canAdvance, reviewMatches, vm, sendReason, notConfirmed, onSubmit,
    initialFocusedId, notifiedFailed, uncertainMsg, insuffiMsg, onDismissSheet, focusedIdState,
    refreshTickState,
)

/**
 * Chooses one view per composition, in fixed priority: result screen, then a placeholder during
 * the celebration, then the air-gap export, then the scanner, and otherwise the wizard with its
 * header, step bar, scrolling step body and footer. Every branch takes the remaining height
 * through weight(1f), so the sheet's layout stays steady as views swap. All user actions write
 * straight into the passed MutableState holders, and the caller's derived values (canAdvance,
 * canSend, plan, fees) come back on the next composition.
 */
@Composable
internal fun ColumnScope.sendWizardContent(
    price: Double?,
    onDone: () -> Unit,
    outcomeState: MutableState<SendOutcome?>,
    airGapPsbtState: MutableState<String?>,
    celebratingState: MutableState<Boolean>,
    scanningState: MutableState<Boolean>,
    unitState: MutableState<SendMath.Unit>,
    recipientState: MutableState<String>,
    recipientExtrasState: MutableState<Pair<String, String>?>,
    sendMaxState: MutableState<Boolean>,
    amountState: MutableState<String>,
    broadcastingState: MutableState<Boolean>,
    stepState: MutableState<Int>,
    addressValid: Boolean,
    address: String,
    hasRecipientLabel: Boolean,
    recipientLabel: String?,
    recipientKnown: Boolean,
    balanceSats: Long,
    activeWallet: VanityWallet?,
    otherWallets: List<SendMath.Coin>,
    clipboard: ClipboardManager,
    amountSats: Long,
    spendableSats: Long,
    amountTooHigh: Boolean,
    amountTooLow: Boolean,
    showFiat: Boolean,
    plan: SendMath.Plan,
    labels: Map<String, VanityWallet>,
    walletUtxos: List<SendMath.Coin>,
    feeSats: Long?,
    feeRate: Long,
    context: Context,
    plannedUtxos: List<UtxoInfo>,
    spendableUtxos: List<SendMath.Coin>,
    syncingState: MutableState<Boolean>,
    addressBookState: MutableState<Boolean>,
    coinSelectionState: MutableState<List<String>>,
    coinPickerState: MutableState<Boolean>,
    presetsState: State<FeeEstimates.Presets?>,
    feesLoadingState: MutableState<Boolean>,
    feeChoiceState: MutableState<FeeChoice>,
    customFeeState: MutableState<String>,
    reviewedState: MutableState<Reviewed?>,
    vanityWalletsState: State<List<VanityWallet>>,
    reviewingState: MutableState<Boolean>,
    reviewErrorState: MutableState<String?>,
    utxoListState: MutableState<List<UtxoInfo>>,
    errorState: MutableState<String?>,
    canAdvance: Boolean,
    canSend: Boolean,
    model: WalletViewModel,
    statusText: String,
    errorText: String,
    onSent: ((String, Long) -> Unit)?,
    retryText: String?,
    successText: String,
    noticeText: String,
    fallbackText: String,
    onBack: () -> Unit,
    confirmStepState: MutableState<String?>,
    confirmFlagState: MutableState<Int>,
) {
    // Both values are read once here, and the branches below and the celebration overlay at the
    // end all use these snapshots.
    val outcome = outcomeState.value
    val airGapPsbt = airGapPsbtState.value
    // The result screen waits until celebrating is false. While it is true, the next branch only
    // reserves the space and the overlay at the bottom plays.
    if (outcome != null && !celebratingState.value) {
        SendResultScreen(outcome, price, onDone)
    } else if (outcome != null) {
        // Placeholder while the celebration overlay plays.
        Box(Modifier.fillMaxWidth().weight(1f))
    } else if (airGapPsbt != null) {
        // The export closes by clearing airGapPsbt, which drops back to the step that is still in
        // stepState; only the review step sets it.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            AirGapExportScreen(airGapPsbt) { airGapPsbtState.value = null }
        }
    } else if (scanningState.value) {
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // A scan goes through the same accept path as a paste. The scanner closes after any
            // scanned text, whether or not accept filled anything.
            QrScanner(
                stringResource(R.string.wallet_scan_title),
                onScanned = { raw ->
                    accept(
                        raw,
                        unitState.value,
                        { recipientState.value = it },
                        { recipientExtrasState.value = it },
                        {
                            // A scanned amount replaces send-max: the flag is cleared before the
                            // amount text is written.
                            sendMaxState.value = false
                            amountState.value = it
                        },
                    )
                    scanningState.value = false
                },
                onClose = { scanningState.value = false },
            )
        }
    } else {
        // Header row: an arrow, the title taking the free width, and the ✕ pinned at the right
        // end.
        Row(
            Modifier.fillMaxWidth()
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WalletArrow(false, Sha.pp, 15.dp, false)
            Spacer(Modifier.width(8.dp))
            Box(Modifier.weight(1f)) {
                // The weighted Box pushes the ✕ to the far edge whatever the title's length.
                ShaScreenTitle(stringResource(R.string.wallet_action_send))
            }
            Text(
                "✕",
                modifier = Modifier.clickableNoRipple { closeSend(onDone, broadcastingState) },
                color = Sha.ppDim,
                style = Sha.mono(22f, FontWeight.ExtraBold),
            )
        }
        // The step number shown is the list index plus one, so these three labels map to steps 1,
        // 2 and 3.
        val stepLabels = listOf(
            stringResource(R.string.wiz_step_to),
            stringResource(R.string.wiz_step_amount),
            stringResource(R.string.wiz_step_review),
        )
        Row(
            Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // One segment per label, each taking an equal share of the width.
            stepLabels.forEachIndexed { i, label ->
                val number = i + 1
                Column(
                    Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The bar is filled for every step up to the current one. For example, on step
                    // 2 the first two bars are solid and the third is dimmed to 25% alpha.
                    Box(
                        Modifier.fillMaxWidth().height(3.dp)
                            .background(if (number <= stepState.value) Sha.pp else Sha.ppDim.copy(alpha = 0.25f))
                    )
                    Spacer(Modifier.height(4.dp))
                    // Only the current step's label is highlighted; earlier steps keep a filled
                    // bar but a dim label.
                    Text(
                        "$number $label",
                        color = if (number == stepState.value) Sha.pp else Sha.ppDim,
                        letterSpacing = 1.sp,
                        maxLines = 1,
                        style = Sha.mono(8f),
                    )
                }
            }
        }
        // The step body scrolls on its own while the header and footer stay fixed; its scroll
        // position is remembered per composition of this column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Steps 1 and 2 are matched exactly, and any other value, including 3, draws the
            // review.
            when (stepState.value) {
                // Step 1 takes the recipient by typing, address book, scanner, paste or the nearby
                // footer.
                1 -> StepTo(
                    recipientState.value,
                    {
                        // Typing replaces the recipient and drops any extras that accept stored
                        // with an earlier recipient.
                        recipientState.value = it
                        recipientExtrasState.value = null
                    },
                    addressValid,
                    address,
                    hasRecipientLabel,
                    recipientLabel,
                    recipientKnown,
                    balanceSats,
                    price,
                    activeWallet,
                    otherWallets,
                    syncingState.value,
                    { addressBookState.value = true },
                    { scanningState.value = true },
                    {
                        // An empty clipboard yields null and nothing happens. Otherwise the text
                        // is handled exactly as a scan would be, except that no scanner needs
                        // closing.
                        clipboard.getText()?.text?.let { text ->
                            accept(
                                text,
                                unitState.value,
                                { recipientState.value = it },
                                { recipientExtrasState.value = it },
                                {
                                    // As with a scan, a pasted amount turns send-max off before
                                    // the amount is written.
                                    sendMaxState.value = false
                                    amountState.value = it
                                },
                            )
                        }
                    },
                ) {
                    // A nearby peer's address replaces the recipient the same way typing does,
                    // clearing the extras.
                    NearbyAddressAsk { a ->
                        recipientState.value = a
                        recipientExtrasState.value = null
                    }
                }
                2 -> {
                    // Each edit is sanitized for the current unit before it is stored. The
                    // overshoot value passed on is amountSats + feeRate − balanceSats; for
                    // example, 50 000 + 300 − 40 000 = 10 300.
                    AmountCard(
                        amountState.value,
                        { amountState.value = SendMath.sanitize(it, unitState.value) },
                        unitState.value,
                        { u ->
                            if (u != unitState.value) {
                                // The text is converted from the old unit to the new one before
                                // the unit changes, so the same quantity is re-expressed rather
                                // than reinterpreted. Picking the unit already in use does
                                // nothing.
                                amountState.value = SendMath.convert(amountState.value, unitState.value, u)
                                unitState.value = u
                            }
                        },
                        sendMaxState.value,
                        { sendMaxState.value = !sendMaxState.value },
                        amountSats,
                        spendableSats,
                        amountTooHigh || amountTooLow,
                        showFiat,
                        amountSats + feeRate - balanceSats,
                        price,
                    )
                    // The first action clears the manual coin choice to an empty list; the second
                    // only opens the coin picker, and the picker's result is written elsewhere.
                    FromCard(
                        plan,
                        labels,
                        activeWallet != null,
                        walletUtxos,
                        syncingState.value,
                        feeSats,
                        amountSats,
                        sendMaxState.value,
                        otherWallets.isNotEmpty(),
                        { coinSelectionState.value = emptyList() },
                        { coinPickerState.value = true },
                    )
                    // Picking a preset writes feeChoice directly; a custom entry goes through the
                    // clamp below.
                    FeeCard(
                        presetsState.value,
                        feesLoadingState.value,
                        feeChoiceState.value,
                        { feeChoiceState.value = it },
                        customFeeState.value,
                        {
                            // Input is cut to four characters and then clamped. For example,
                            // typing "12345" is clamped as "1234", and if clampCustom returns null
                            // the field becomes empty.
                            customFeeState.value = SendMath.clampCustom(it.take(4))?.toString() ?: ""
                            // The choice switches to CUSTOM only when a value survives the clamp,
                            // so clearing the field keeps whichever fee choice was active before.
                            if (customFeeState.value.isNotEmpty()) {
                                feeChoiceState.value = FeeChoice.CUSTOM
                            }
                        },
                        feeSats,
                        feeRate,
                    )
                }
                else -> {
                    // Subscribing to the sent records makes the privacy reading below recompute
                    // when they change.
                    val sentRecords by SentStore.records.collectAsState()
                    // Keyed on Unit, this runs each time the review step enters composition,
                    // including after stepping back and forward again.
                    LaunchedEffect(Unit) { ensureSentLoaded(context) }
                    // The reading is cached and rebuilt only when one of these keys changes, such
                    // as a new plan, amount, fee, review, record set or wallet list.
                    val reading = remember(
                        plan,
                        plannedUtxos,
                        reviewedState.value,
                        address,
                        addressValid,
                        sendMaxState.value,
                        amountSats,
                        feeSats,
                        sentRecords,
                        vanityWalletsState.value,
                    ) {
                        // No privacy reading until there is an amount (or send-max) to judge.
                        if (!sendMaxState.value && amountSats <= 0L) {
                            // Example: with send-max off and an amount of 0 sats, no reading is
                            // made and StepReview receives null.
                            null
                        } else {
                            // The scope is built from the planned UTXOs, the plan and every
                            // current PayJoin reservation.
                            val scope = privacyScope(plannedUtxos, plan, PayJoinReservations.allReserved)
                            // The map goes from wallet id to label; if two wallets share an id,
                            // associate keeps the later one.
                            val walletLabels = vanityWalletsState.value.associate { it.id to it.label }
                            // Input keys come from a preview only if that review was made for this
                            // exact plan, so a review left over from an earlier plan contributes
                            // nothing.
                            val inputKeys = reviewedState.value
                                ?.takeIf { it.plan == plan }
                                ?.preview
                                ?.inputKeys
                            // The reading also gets the set of the user's own wallet addresses,
                            // all sent records and a predicate that is true when the address has a
                            // saved contact.
                            readSendPrivacy(
                                scope,
                                walletLabels,
                                plan,
                                inputKeys,
                                address,
                                addressValid,
                                vanityWalletsState.value.map { it.address }.toSet(),
                                sentRecords.values,
                                { Contacts.contactFor(context, it) != null },
                                sendMaxState.value,
                                amountSats,
                                feeSats,
                            )
                        }
                    }
                    // The review shows the reviewed preview, or its in-progress or error state,
                    // beside the same plan and coin data as step 2, plus the privacy reading.
                    StepReview(
                        reviewedState.value,
                        reviewingState.value,
                        reviewErrorState.value,
                        recipientLabel,
                        addressValid,
                        address,
                        context,
                        sendMaxState.value,
                        amountSats,
                        spendableSats,
                        price,
                        plan,
                        labels,
                        walletUtxos,
                        utxoListState.value,
                        spendableUtxos.size,
                        balanceSats,
                        activeWallet != null,
                        feeSats,
                        reading,
                        { keys -> keysMatch(walletUtxos, feeSats, amountSats, sendMaxState, keys) },
                        { keys ->
                            coinSelectionState.value = keys
                            // Applying a coin selection clears any earlier error, since that error
                            // may no longer apply to the new inputs.
                            errorState.value = null
                        },
                        { b64 ->
                            Haptics.tap()
                            // Setting the PSBT swaps this whole view for the export screen on the
                            // next composition, because that branch comes before the wizard.
                            airGapPsbtState.value = b64
                        },
                    )
                }
            }
            // The error line sits under whichever step is showing; clicking Next or applying coins
            // clears it.
            errorState.value?.let {
                Text(it, color = Sha.danger, style = Sha.mono(11f))
            }
            // The extra space keeps the last item clear of the divider when the body is scrolled
            // to its end.
            Spacer(Modifier.height(12.dp))
        }
        // A hairline divider separates the scrolling body from the fixed footer.
        Box(
            Modifier.fillMaxWidth().height(1.dp)
                .background(Sha.ppDim.copy(alpha = 0.2f))
        )
        // The footer holds Back (from step 2 on) next to either Next or the confirm button; each
        // visible button takes an equal share of the width.
        Row(
            Modifier.fillMaxWidth()
                .background(Sha.bg)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Back appears from step 2 onward and hands the step change to the caller through
            // onBack.
            if (stepState.value > 1) {
                Text(
                    stringResource(R.string.wiz_back),
                    modifier = Modifier.weight(1f)
                        .border(1.dp, Sha.ppDim.copy(alpha = 0.5f), Sha.shape)
                        .clickableNoRipple {
                            Haptics.tap()
                            onBack()
                        }
                        .padding(vertical = 14.dp),
                    color = Sha.ppDim,
                    letterSpacing = 1.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = Sha.mono(14f),
                )
            }
            // Steps 1 and 2 show Next, and step 3 replaces it with the confirm button.
            if (stepState.value < 3) {
                Text(
                    stringResource(R.string.wiz_next),
                    modifier = Modifier.weight(1f)
                        .background(if (canAdvance) Sha.pp else Color.Transparent)
                        .border(2.dp, if (canAdvance) Sha.pp else Sha.ppDim, Sha.shape)
                        .clickableNoRipple {
                            // The button stays clickable when it looks disabled, so this check is
                            // what stops the step from advancing.
                            if (canAdvance) {
                                Haptics.tap()
                                errorState.value = null
                                // This never goes past 3, because the button exists only while the
                                // step is below 3.
                                stepState.value = stepState.value + 1
                            }
                        }
                        .padding(vertical = 14.dp),
                    color = if (canAdvance) Sha.bg else Sha.ppDim,
                    letterSpacing = 1.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = Sha.mono(15f),
                )
            } else {
                // Confirm is active only when the caller reports a sendable review and no
                // broadcast is running.
                val enabled = canSend && !broadcastingState.value
                Row(
                    Modifier.weight(1f)
                        .background(if (enabled) Sha.pp else Color.Transparent)
                        .border(2.dp, if (enabled) Sha.pp else Sha.ppDim, Sha.shape)
                        .graphicsLayer {
                            // While broadcasting, the button shrinks to 98% as a pressed-in cue;
                            // the scale is read inside graphicsLayer, so a change only redraws the
                            // layer.
                            val scale = if (broadcastingState.value) 0.98f else 1f
                            scaleX = scale
                            scaleY = scale
                        }
                        .clickableNoRipple {
                            // The arguments map by position: addressValid fills usePeer,
                            // statusText fills vaultReason, confirmStepState fills focusedIdState,
                            // retryText fills payPeer and confirmFlagState fills reloadCoinsState.
                            confirmSend(
                                enabled,
                                canSend,
                                labels,
                                context,
                                addressValid,
                                address,
                                recipientLabel,
                                model,
                                reviewedState,
                                broadcastingState,
                                errorState,
                                statusText,
                                successText,
                                fallbackText,
                                errorText,
                                onSent,
                                confirmStepState,
                                retryText,
                                outcomeState,
                                celebratingState,
                                confirmFlagState,
                                noticeText,
                            )
                        }
                        .padding(vertical = 14.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The arrow and its gap are hidden during a broadcast, leaving only the
                    // broadcasting label centred.
                    if (!broadcastingState.value) {
                        WalletArrow(false, if (enabled) Sha.bg else Sha.ppDim, 15.dp, enabled)
                        Spacer(Modifier.width(8.dp))
                    }
                    // The label switches to the broadcasting text as soon as the flag is set and
                    // back when it clears.
                    Text(
                        stringResource(
                            if (broadcastingState.value) R.string.wallet_send_broadcasting
                            else R.string.wiz_confirm_send
                        ),
                        color = if (enabled) Sha.bg else Sha.ppDim,
                        letterSpacing = 1.sp,
                        maxLines = 1,
                        style = Sha.mono(15f),
                    )
                }
            }
        }
    }
    // The overlay plays for the outcome's sats; its finish callback clears celebrating, and on the
    // next composition the placeholder above gives way to the result screen.
    if (outcome != null && celebratingState.value) {
        TxCelebrationOverlay(true, outcome.sats) { celebratingState.value = false }
    }
}

// The wizard's steps in their compiled form (composer and change flags last), for the lambda
// classes that capture their arguments (StepReviewContent … AmountCardContent); each draws the
// step it captured.

/** [StepReview], for [StepReviewContent]. */
@Suppress("UNCHECKED_CAST")
internal fun stepReviewContent(
    reviewed: Reviewed, building: Boolean, error: String, toLabel: String, isPaymentCode: Boolean,
    address: String, context: Context, sendMax: Boolean, amountSats: Long, maxSats: Long,
    btcPrice: Double?, plan: SendMath.Plan, wallets: Map<*, *>, coins: List<*>, utxos: List<*>,
    index: Int, value: Long, showBrand: Boolean, blocks: Long?, reading: PrivacyScore.Reading,
    canApply: (Any?) -> Unit, onApply: (Any?) -> Unit, onPsbtExport: (Any?) -> Unit,
    titleRes: Int, bodyRes: Int, buttonRes: Int, composer: Composer, changed: Int,
) {
    // Casts the loosely typed arguments back to the types StepReview declares, all unchecked; a
    // wrong type fails only when StepReview uses the value. The composable lambda is then called
    // directly with the given composer and change flags.
    val body: @Composable () -> Unit = {
        StepReview(reviewed, building, error, toLabel, isPaymentCode, address, context, sendMax,
            amountSats, maxSats, btcPrice, plan, wallets as Map<String, VanityWallet>,
            coins as List<SendMath.Coin>, utxos as List<UtxoInfo>, index, value, showBrand, blocks,
            reading, canApply as (List<String>) -> Boolean, onApply as (List<String>) -> Unit,
            onPsbtExport as (String) -> Unit)
    }
    (body as (Composer, Int) -> Unit)(composer, changed)
}

/** [FromCard], for [FromCardContent]. */
@Suppress("UNCHECKED_CAST")
internal fun fromCardContent(
    plan: SendMath.Plan, wallets: Map<*, *>, isEs: Boolean, coins: List<*>, exactFee: Boolean,
    fee: Long?, feeRate: Long, sendMax: Boolean, manualCoins: Boolean, onAuto: () -> Unit,
    onChooseCoins: () -> Unit, stepIndex: Int, stepCount: Int, composer: Composer, changed: Int,
) {
    // Same pattern for FromCard: the wallet map and coin list are cast back, and the lambda is
    // invoked with composer and changed.
    val body: @Composable () -> Unit = {
        FromCard(plan, wallets as Map<String, VanityWallet>, isEs, coins as List<SendMath.Coin>,
            exactFee, fee, feeRate, sendMax, manualCoins, onAuto, onChooseCoins)
    }
    (body as (Composer, Int) -> Unit)(composer, changed)
}

/** [confirmSend], for [ConfirmSendAction]. */
@Suppress("UNCHECKED_CAST")
internal fun confirmSendAction(
    enabled: Boolean, canSubmit: Boolean, wallets: Map<*, *>, context: Context, usePeer: Boolean,
    recipient: String, name: String, model: WalletViewModel, reviewedState: MutableState<*>,
    busyState: MutableState<*>, errorState: MutableState<*>, vaultReason: String,
    notifiedThenFailed: String, insufficient: String, notConfirmed: String,
    onSent: (Any?, Any?) -> Any?, focusedIdState: MutableState<*>, payPeer: String,
    resultState: MutableState<*>, celebratingState: MutableState<*>,
    reloadCoinsState: MutableState<*>, notifUncertain: String,
): Any? = confirmSend(
    enabled, canSubmit, wallets as Map<String, VanityWallet>, context, usePeer, recipient, name,
    model, reviewedState as MutableState<Reviewed?>, busyState as MutableState<Boolean>,
    errorState as MutableState<String?>, vaultReason, notifiedThenFailed, insufficient,
    notConfirmed, onSent as (String, Long) -> Unit, focusedIdState as MutableState<String?>,
    payPeer, resultState as MutableState<SendOutcome?>, celebratingState as MutableState<Boolean>,
    reloadCoinsState as MutableState<Int>, notifUncertain,
)

/** [sendWizardContent], for [SendWizardColumnContent]. */
@Suppress("UNCHECKED_CAST")
internal fun sendWizardColumnContent(
    price: Double?, onDone: () -> Unit, outcome: MutableState<*>, airGapPsbt: MutableState<*>,
    celebrating: MutableState<*>, scanning: MutableState<*>, unit: MutableState<*>,
    recipient: MutableState<*>, recipientExtras: MutableState<*>, sendMax: MutableState<*>,
    amount: MutableState<*>, broadcasting: MutableState<*>, step: MutableState<*>,
    addressValid: Boolean, address: String, hasRecipientLabel: Boolean, recipientLabel: String,
    recipientKnown: Boolean, balanceSats: Long, activeWallet: VanityWallet, selectedCoins: List<*>,
    clipboard: ClipboardManager, amountSats: Long, spendableSats: Long, amountTooHigh: Boolean,
    amountTooLow: Boolean, showFiat: Boolean, plan: SendMath.Plan, wallets: Map<*, *>,
    coins: List<*>, feeRate: Long?, estFee: Long, context: Context, plannedUtxos: List<*>,
    planCoins: List<*>, syncing: MutableState<*>, addressBook: MutableState<*>,
    coinSelection: MutableState<*>, coinPicker: MutableState<*>, presets: State<*>,
    feesLoading: MutableState<*>, feeChoice: MutableState<*>, customFee: MutableState<*>,
    reviewed: MutableState<*>, vanityWallets: State<*>, reviewing: MutableState<*>,
    reviewError: MutableState<*>, utxoList: MutableState<*>, error: MutableState<*>,
    canAdvance: Boolean, canSend: Boolean, model: WalletViewModel, statusText: String,
    errorText: String, onSent: (Any?, Any?) -> Any?, retryText: String, successText: String,
    noticeText: String, fallbackText: String, onBack: () -> Unit, confirmStep: MutableState<*>,
    confirmFlag: MutableState<*>, columnScope: ColumnScope, composer: Composer, changed: Int,
) {
    // Each untyped state holder is cast back to the exact MutableState or State type that
    // sendWizardContent expects, and the receiver lambda is invoked with the given ColumnScope,
    // composer and flags; any change to sendWizardContent's parameter order must be repeated here.
    val body: @Composable ColumnScope.() -> Unit = {
        sendWizardContent(
            price, onDone, outcome as MutableState<SendOutcome?>, airGapPsbt as MutableState<String?>,
            celebrating as MutableState<Boolean>, scanning as MutableState<Boolean>,
            unit as MutableState<SendMath.Unit>, recipient as MutableState<String>,
            recipientExtras as MutableState<Pair<String, String>?>, sendMax as MutableState<Boolean>,
            amount as MutableState<String>, broadcasting as MutableState<Boolean>,
            step as MutableState<Int>, addressValid, address, hasRecipientLabel, recipientLabel,
            recipientKnown, balanceSats, activeWallet, selectedCoins as List<SendMath.Coin>,
            clipboard, amountSats, spendableSats, amountTooHigh, amountTooLow, showFiat, plan,
            wallets as Map<String, VanityWallet>, coins as List<SendMath.Coin>, feeRate, estFee,
            context, plannedUtxos as List<UtxoInfo>, planCoins as List<SendMath.Coin>,
            syncing as MutableState<Boolean>, addressBook as MutableState<Boolean>,
            coinSelection as MutableState<List<String>>, coinPicker as MutableState<Boolean>,
            presets as State<FeeEstimates.Presets?>, feesLoading as MutableState<Boolean>,
            feeChoice as MutableState<FeeChoice>, customFee as MutableState<String>,
            reviewed as MutableState<Reviewed?>, vanityWallets as State<List<VanityWallet>>,
            reviewing as MutableState<Boolean>, reviewError as MutableState<String?>,
            utxoList as MutableState<List<UtxoInfo>>, error as MutableState<String?>, canAdvance,
            canSend, model, statusText, errorText, onSent as (String, Long) -> Unit, retryText,
            successText, noticeText, fallbackText, onBack, confirmStep as MutableState<String?>,
            confirmFlag as MutableState<Int>,
        )
    }
    (body as (ColumnScope, Composer, Int) -> Unit)(columnScope, composer, changed)
}

/** [StepTo], for [StepToContent]; [footer] is the compiled footer content. */
@Suppress("UNCHECKED_CAST")
internal fun stepToContent(
    addr: String, setA: (String) -> Unit, isPayNym: Boolean, qbUri: String, valid: Boolean,
    destNym: String, isOwn: Boolean, sendable: Long, btcPrice: Double?, fixedWallet: VanityWallet,
    selectedCoins: List<*>, coinsLoaded: Boolean, onBook: () -> Unit, onScan: () -> Unit,
    onPaste: () -> Unit, footer: (Any?, Any?) -> Any?, titleRes: Int, bodyRes: Int, iconRes: Int,
    composer: Composer, changed: Int,
) {
    // The footer arrives as a loosely typed function and is cast to a composable lambda before
    // being passed to StepTo as its footer slot.
    val body: @Composable () -> Unit = {
        StepTo(addr, setA, isPayNym, qbUri, valid, destNym, isOwn, sendable, btcPrice, fixedWallet,
            selectedCoins as List<SendMath.Coin>, coinsLoaded, onBook, onScan, onPaste,
            footer as @Composable () -> Unit)
    }
    (body as (Composer, Int) -> Unit)(composer, changed)
}

/** [AmountCard], for [AmountCardContent]. */
@Suppress("UNCHECKED_CAST")
internal fun amountCardContent(
    value: String, onValueChange: (String) -> Unit, unit: SendMath.Unit, onUnitChange: (Any?) -> Unit,
    isMax: Boolean, onMaxClick: () -> Unit, amount: Long, maxAmount: Long, isOverspend: Boolean,
    isBelowDust: Boolean, overBy: Long, fiatRate: Double?, hintRes: Int, labelRes: Int,
    composer: Composer, changed: Int,
) {
    // The unit-change callback is cast back to take a SendMath.Unit, and the remaining AmountCard
    // arguments pass through unchanged.
    val body: @Composable () -> Unit = {
        AmountCard(value, onValueChange, unit, onUnitChange as (SendMath.Unit) -> Unit, isMax,
            onMaxClick, amount, maxAmount, isOverspend, isBelowDust, overBy, fiatRate)
    }
    (body as (Composer, Int) -> Unit)(composer, changed)
}
