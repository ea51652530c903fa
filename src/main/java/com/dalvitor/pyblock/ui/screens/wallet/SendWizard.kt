/*
 * Runs an on-chain send as a wizard. SendWizard holds every form field in remembered state and, on
 * each recomposition, derives a spend plan, fee rate, validity flags and a review key from those
 * fields. It hands both the derived values and the raw holders to WizardContent and the step
 * composables below. Step 1 takes the recipient and step 2 the amount, source and fee. Step 3
 * builds a node preview tied to the review key, so Confirm only opens while that preview still
 * matches the screen. submit then authorises the spends, broadcasts in the view model's scope and
 * writes a SendOutcome that SendResultScreen shows while it polls the mempool for the txid.
 */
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
import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.wallet.BdkNode
import com.dalvitor.pyblock.data.wallet.PublicBroadcast
import com.dalvitor.pyblock.data.wallet.RejectText
import com.dalvitor.pyblock.data.wallet.SpendAuthorization
import com.dalvitor.pyblock.data.wallet.UserErrors
import com.dalvitor.pyblock.data.wallet.VanityWallet
import kotlinx.coroutines.delay
import androidx.lifecycle.viewModelScope
import com.dalvitor.pyblock.data.nostr.PaynymDm
import com.dalvitor.pyblock.data.wallet.SentRecord
import com.dalvitor.pyblock.data.wallet.SentStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.dalvitor.pyblock.data.crypto.PaynymName
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.ui.components.LockGlyph
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.height
import com.dalvitor.pyblock.data.wallet.PrivacyScore
import java.util.Locale
import android.content.Intent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.dalvitor.pyblock.data.net.ApiClient
import com.dalvitor.pyblock.ui.mesh.MeshSendStatus
import android.net.Uri
import androidx.compose.ui.platform.ClipboardManager
import com.dalvitor.pyblock.util.findActivity

/**
 * Every holder below is created once with remember. The values derived after them (plan, fees,
 * flags, review key) are recomputed on each recomposition from those holders, so a change to any
 * field re-derives the whole form. initialChosenKeys preselects coins. initialWalletId goes to
 * SendMath.plan and limits the coin picker to that wallet. onSubmit is passed through to
 * WizardContent.
 */
@Composable
fun SendWizard(
    vm: WalletViewModel,
    initialWalletId: String? = null,
    initialChosenKeys: List<String> = emptyList(),
    initialInput: String = "",
    initialAmountSats: Long? = null,
    initialAmountText: String? = null,
    initialSendMax: Boolean = false,
    onSubmit: ((txid: String, sats: Long) -> Unit)? = null,
    initialFocusedId: String? = null,
    onClose: () -> Unit,
) {
    GuardWindowTouches()
    val context = androidx.compose.ui.platform.LocalContext.current
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    // The State objects themselves are kept, not just their values, because WizardContent and
    // allUnspentOutputs take the holders.
    val walletsState = vm.wallets.collectAsState()
    val wallets by walletsState
    val presetsState = FeeEstimates.presets.collectAsState()
    val presets by presetsState
    val btcQuote = btcQuote()
    // Normalise the input to a bare address. A payment URI gives the address plus any amount and
    // label; a URI whose scan decision is REFUSE is ignored and the raw text is used instead.
    val (prefillAddress, prefillSats, prefillLabel) = remember {
        // Trimmed first so whitespace around a pasted or scanned value is carried into neither the
        // parsed URI nor the address.
        val text = initialInput.trim()
        val uri = PaymentUri.parse(text)?.takeIf { it.scanDecision() != ChainTags.Decision.REFUSE }
        val raw = uri?.address ?: text
        // An explicit initialAmountSats takes precedence over the URI amount; for plain text the
        // label is null.
        Triple(
            AddressCheck.normalize(raw),
            initialAmountSats ?: uri?.amountSats,
            uri?.label,
        )
    }
    val amountUnitState = remember {
        // Text given up front is read as a BTC amount, so the unit starts on BTC; otherwise it
        // starts on sats.
        mutableStateOf(if (initialAmountText != null) SendMath.Unit.BTC else SendMath.Unit.SATS)
    }
    // Holds the normalised prefill; later edits are stored as typed and normalised where the
    // address is read below.
    val addressState = remember { mutableStateOf(prefillAddress) }
    // Label given with the prefilled address. While the address is unchanged, a non-blank label
    // here wins over the contact book.
    val contactState = remember {
        mutableStateOf<Pair<String, String>?>(
            prefillLabel?.let { label -> label.takeIf { it.isNotBlank() }?.let { prefillAddress to it } }
        )
    }
    // Starts with initialAmountText sanitised as BTC, else the prefilled sats as digits (e.g.
    // 25000), else empty. This must agree with the unit chosen above, or the number would be read
    // in the wrong unit.
    val amountTextState = remember { mutableStateOf(initialAmountText?.let { SendMath.sanitize(it, SendMath.Unit.BTC) } ?: prefillSats?.toString() ?: "") }
    // Max starts off even when initialSendMax is set; that flag only picks the opening step below.
    val sendMaxState = remember { mutableStateOf(false) }
    // Normal is the default; the fee refresh below switches to Custom when no estimates arrive.
    val feeChoiceState = remember { mutableStateOf(FeeChoice.NORMAL) }
    // Raw custom-rate text; SendMath.clampCustom turns it into the rate used when Custom is
    // chosen.
    val customFeeState = remember { mutableStateOf("") }
    // True until the first fee refresh has finished; a missing fee is only reported after that.
    val feesLoadingState = remember { mutableStateOf(true) }
    // Keys of hand-picked coins. The UTXO effect prunes keys whose coin disappears or becomes
    // frozen or immature.
    val chosenKeysState = remember { mutableStateOf(initialChosenKeys) }
    // Every loaded UTXO, frozen and immature ones included; the filters below decide what is
    // spendable.
    val utxosState = remember { mutableStateOf<List<UtxoInfo>>(emptyList()) }
    val coinsLoadedState = remember { mutableStateOf(false) }
    // Bumping this counter re-runs the UTXO effect, which reloads the coins and prunes the
    // selection.
    val refreshTickState = remember { mutableStateOf(0) }
    // The review step's transaction preview, keyed to the send it describes.
    val reviewedState = remember { mutableStateOf<Reviewed?>(null) }
    // True while a node preview is in flight; reviewMatches keeps Confirm shut meanwhile.
    val previewingState = remember { mutableStateOf(false) }
    val previewErrorState = remember { mutableStateOf<String?>(null) }

    // While set, dismissing the sheet does nothing.
    val dismissBlockedState = remember { mutableStateOf(false) }
    val confirmKeyState = remember { mutableStateOf<String?>(null) }
    // Holds the finished send's outcome; handleSendBack also receives this holder.
    val sheetAnchorState = remember { mutableStateOf<SendOutcome?>(null) }
    val showQrState = remember { mutableStateOf(false) }
    val showScannerState = remember { mutableStateOf(false) }
    val contactsOpenState = remember { mutableStateOf(false) }
    val coinSelectOpenState = remember { mutableStateOf(false) }
    val scannedUriState = remember { mutableStateOf<String?>(null) }

    // A payment code counts as a valid recipient; its actual address is derived at review.
    // A valid recipient is named from the contact book unless a label for this address was given.
    val address = AddressCheck.normalize(addressState.value)
    // Both the shape test and a successful decode are needed for text to count as a payment code.
    val paymentCode = isPaymentCode(address)
    val validRecipient = paymentCode || AddressCheck.isValid(address)
    // The given label applies only while its address equals the normalised field. Editing the
    // address falls back to the contact book, and an invalid address gets no name at all.
    val contactName = contactState.value?.takeIf { it.first == address && it.second.isNotBlank() }?.second
        ?: if (validRecipient) Contacts.nameFor(context, address) else null

    // Whether the recipient is one of this phone's own wallets.
    val isOwnWallet = wallets.any { it.address == address }

    val sendMaxNow = sendMaxState.value
    // Under Max the typed amount is ignored and 0 is passed on. Text that does not parse also
    // becomes 0, and unparsable below flags it.
    val amountSats = if (sendMaxNow) 0L else SendMath.parse(amountTextState.value, amountUnitState.value) ?: 0L
    val choice = feeChoiceState.value
    // Preset rates are null until estimates arrive. A null feeRate keeps canReview false and makes
    // the preview report a missing fee.
    val feeRate = when (choice) {
        FeeChoice.ECONOMY -> presets?.slow
        FeeChoice.NORMAL -> presets?.normal
        FeeChoice.FAST -> presets?.fast
        FeeChoice.CUSTOM -> SendMath.clampCustom(customFeeState.value)
    }

    // Used to drop coins from wallets no longer listed and to resolve the funding wallet for the
    // preview.
    val walletById = wallets.associateBy { it.id }
    // Null when no wallet id was given or that wallet is no longer in the list.
    val initialWallet = initialWalletId?.let { walletById[it] }
    // Frozen and immature outputs never enter the send, nor do coins of wallets no longer on the phone.
    val allUtxos = utxosState.value
    val spendable = allUtxos.filter { !it.frozen && !it.immature && walletById.containsKey(it.walletId) }
    // Each coin's input size comes from its wallet's key format; see toCoin.
    val coins = spendable.map { it.toCoin(walletById) }
    // Coins keep their spendable order; the chosen keys only filter them.
    val selectedCoins = coins.filter { chosenKeysState.value.contains(it.key) }

    // While the coin listing is still in flight and nothing is selected, nothing is sendable.
    val coinsLoaded = coinsLoadedState.value
    // Otherwise SendMath.plan yields one of Single, Coins or None from the coins, the picks, the
    // fixed wallet, the amount, Max and the fee rate.
    val plan = if (!coinsLoaded && selectedCoins.isEmpty()) SendMath.Plan.None
        else SendMath.plan(coins, selectedCoins, initialWalletId, amountSats, sendMaxNow, feeRate)
    // The wallet the plan spends from — null for None.
    val planWalletId = (plan as? SendMath.Plan.Single)?.walletId
        ?: (plan as? SendMath.Plan.Coins)?.coins?.first()?.walletId
    // The coins the plan spends.
    val planCoins = SendMath.planCoins(plan, coins)
    // Picked coins count first; otherwise the given wallet's coins, otherwise every spendable coin.
    val selectedValue = when {
        // Example: picks worth 10,000 and 5,000 sats give 15,000 whichever wallet is fixed. With
        // no picks and wallet w1 fixed, only w1's coins count.
        selectedCoins.isNotEmpty() -> selectedCoins.sumOf { it.valueSats }
        initialWalletId != null -> coins.filter { it.walletId == initialWalletId }.sumOf { it.valueSats }
        else -> coins.sumOf { it.valueSats }
    }

    // Estimated fee of the planned spend.
    val estFeeForPlan = SendMath.estFeeForPlan(plan, coins, amountSats, sendMaxNow, feeRate)
    // What a Max send would deliver under this plan.
    val maxEstimate = SendMath.maxEstimate(plan, coins, feeRate)
    // Never reported before the coin list has loaded, so the empty list at start-up does not show
    // as an overspend.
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
    // The opening step is fixed at first composition; later changes to the prefill or plan do not
    // move it. Example: initialSendMax with a valid address and 25000 in the amount text opens on
    // step 3.
    val stepState = remember { mutableStateOf(initialStep) }
    val step = stepState.value
    // Step 1 needs only a valid recipient and step 2 the full canReview check; on the review step
    // the gate is reviewMatches.
    val canAdvance = when (step) {
        1 -> validRecipient
        2 -> canReview
        else -> true
    }

    // Identifies the funding side of the plan for the review key.
    val planKey = when (plan) {
        is SendMath.Plan.Single -> "s:${plan.walletId}"
        is SendMath.Plan.Coins -> "k:" + plan.coins.map { it.key }.sorted().joinToString(",")
        // Example: a single-wallet plan on w1 gives s:w1. Picked coins b then a give k:a,b, sorted
        // so that pick order does not change the key.
        SendMath.Plan.None -> "-"
    }
    // Everything the preview turns on, as ONE key: the destination, the amount, the fee rate and
    // the coins it would spend. Change any of them and the preview no longer describes the send.
    val reviewKey = if (step != 3) "off" else listOf(
        address, amountSats, if (sendMaxNow) "max" else "-", feeRate ?: 0L, planKey,
        if (coinsLoaded) "1" else "0",
    ).joinToString("|")
    // The review key reads e.g. A|25000|-|12|s:w1|1 for address A, 25,000 sats, no Max, 12 sat/vB,
    // plan s:w1 and coins loaded. Off step 3 it is the constant off, so edits on earlier steps
    // start no preview.
    val reviewedNow = reviewedState.value
    // Confirm stays shut until the preview matches the send on screen and no new preview is running.
    val reviewMatches = reviewedNow != null && reviewedNow.key == reviewKey && !previewingState.value

    // Resolved here in composition, because the effects and callbacks that show these texts cannot
    // call stringResource.
    val noFeeMsg = stringResource(R.string.wiz_err_no_fee)
    val recipientErr = stringResource(R.string.wiz_err_recipient)
    val badPaynym = stringResource(R.string.wiz_bad_paynym)
    val fromNone = stringResource(R.string.wiz_from_none)
    val sendReason = stringResource(R.string.vault_reason_send)
    val notConfirmed = stringResource(R.string.vault_confirm_not_confirmed)
    val notifiedFailed = stringResource(R.string.wiz_notified_then_failed)
    val uncertainMsg = stringResource(R.string.wiz_notif_uncertain)
    val insufficientMsg = stringResource(R.string.wiz_err_insufficient)

    // Runs once per wizard. Only after the first refresh ends the loading state can the preview
    // report a missing fee.
    LaunchedEffect(Unit) {
        FeeEstimates.refresh()
        feesLoadingState.value = false
        // Without any estimate, fall back to a custom rate.
        if (FeeEstimates.presets.value == null) feeChoiceState.value = FeeChoice.CUSTOM
    }
    // UTXOs across this phone's wallets, loaded off the main thread. Re-runs when the wallet set
    // changes or the refresh tick moves.
    val walletIds = wallets.map { it.id }
    // Keyed on the id list rather than the wallet objects, so only a change in which wallets
    // exist, or a tick, triggers a reload. allUnspentOutputs receives the State holder, not a
    // snapshot.
    LaunchedEffect(walletIds, refreshTickState.value) {
        // Loaded on the IO dispatcher; the results are written back on the effect's own context.
        val all = withContext(Dispatchers.IO) { allUnspentOutputs(walletsState, vm) }
        utxosState.value = all
        // Set after the first load and never reset, so later reloads keep the previous coins in
        // play until new ones arrive.
        coinsLoadedState.value = true
        // Drop a selection the fresh set no longer offers, including now-frozen or now-immature coins.
        chosenKeysState.value = chosenKeysState.value.filter { k -> all.any { it.key == k && !it.frozen && !it.immature } }
    }

    val focusedIdState = remember { mutableStateOf<String?>(null) }

    // Tied to the wizard's lifetime: ensureLive records the wallet it focused in focusedIdState,
    // and this releases it on exit.
    DisposableEffect(Unit) {
        onDispose {
            // Release the wallet focused for the preview, unless it is the wallet the wizard opened on.
            focusedIdState.value?.takeIf { it != initialWalletId }?.let { vm.release(it) }
        }
    }

    // Builds the review preview for the send on screen whenever the review key changes.
    LaunchedEffect(reviewKey) {
        // Checked again here because the effect also fires when the key changes to off.
        if (stepState.value != 3) return@LaunchedEffect
        val reviewed = reviewedState.value
        // Stepping back to step 2 and forward again with nothing changed gives the same key, so
        // the stored preview is reused.
        if (reviewed?.key == reviewKey) return@LaunchedEffect
        // Cleared before any check, so a stale preview can never pair with the new key and the
        // previous error does not linger.
        reviewedState.value = null
        previewErrorState.value = null
        // Nothing is reported yet: coinsLoaded is part of the key, so the effect runs again once
        // the coins arrive.
        if (!coinsLoadedState.value) return@LaunchedEffect
        val fee = feeRate
        // feeRate is the value from the same composition that produced this key.
        if (fee == null) {
            // While fees are still loading, a missing rate is not yet an error.
            if (!feesLoadingState.value) previewErrorState.value = noFeeMsg
            return@LaunchedEffect
        }
        if (!validRecipient) {
            previewErrorState.value = recipientErr
            return@LaunchedEffect
        }
        val destination: String
        var paynymIndex: Int? = null
        // A payment code is resolved to a concrete address now; the index that comes with it is
        // kept in Reviewed for submit to record.
        if (paymentCode) {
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
        // Both lookups fail with the same message: the plan has no wallet, or its wallet id is no
        // longer on the phone.
        val walletId = planWalletId ?: run {
            previewErrorState.value = fromNone
            return@LaunchedEffect
        }
        val wallet = walletById[walletId] ?: run {
            previewErrorState.value = fromNone
            return@LaunchedEffect
        }
        // Read from state at run time; it comes from the same composition whose sendMaxNow went
        // into the key.
        val sendMax = sendMaxState.value
        // Set only after every check has passed, so the early returns never leave the previewing
        // flag on.
        previewingState.value = true
        try {
            // May wait up to about 20 s for the node to be able to broadcast; see ensureLive.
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
            // Stored with the key it was built for; reviewMatches compares this key with the live
            // one before Confirm opens.
            reviewedState.value = Reviewed(
                preview, plan, walletId, destination, paynymIndex, fee, amountSats, sendMax, reviewKey,
            )
        } catch (e: CancellationException) {
            // A key change cancels this effect; rethrowing keeps that cancellation from showing as
            // a preview error.
            throw e
        } catch (e: Exception) {
            // A denied authorisation maps to notConfirmed; other failures get readable text via
            // describe.
            previewErrorState.value = describe(notConfirmed, context, insufficientMsg, e)
        } finally {
            // Runs on success, failure and cancellation alike, so the flag cannot stay set.
            previewingState.value = false
        }
    }

    // Example: on step 3 with nothing blocking, dismissing clears the pending confirmation and
    // returns to step 2. On step 1 it only clears the confirmation.
    val onDismissSheet: () -> Unit = {
        if (!dismissBlockedState.value) {
            confirmKeyState.value = null
            if (stepState.value > 1) stepState.value = stepState.value - 1
        }
    }
    // Back goes through handleSendBack, which receives the close and dismiss callbacks plus the
    // states it may inspect or clear.
    val onBack = {
        handleSendBack(onClose, onDismissSheet, dismissBlockedState, sheetAnchorState, scannedUriState, showScannerState, stepState)
    }

    // The sheet's own dismiss gesture takes the same route as back.
    FullScreenSheet(onDismiss = onBack) {
        // Values are passed both derived and as raw holders, so WizardContent can show the current
        // plan and write user input into the same state the calculations above read. The
        // insufficient-funds text travels as insuffiMsg.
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
            presets = presetsState,
            feesLoadingState = feesLoadingState,
            feeChoiceState = feeChoiceState,
            customFeeState = customFeeState,
            reviewedState = reviewedState,
            wallets = walletsState,
            previewingState = previewingState,
            previewErrorState = previewErrorState,
            allUtxos = utxosState,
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

    // Picking a contact sets both the address and its name, so that name beats a later
    // contact-book lookup while the address is unchanged.
    if (contactsOpenState.value) ContactsSheet(
        onSelect = { contact ->
            addressState.value = contact.value
            contactState.value = contact.value to contact.name
        },
        onClose = { contactsOpenState.value = false },
    )

    // Coin picker — scoped to the funding wallet when one was given, every spendable coin otherwise.
    if (coinSelectOpenState.value) {
        // Limited to the fixed wallet's spendable coins when one was given, otherwise all
        // spendable coins.
        val scoped = spendable.filter { initialWalletId == null || it.walletId == initialWalletId }
        // Toggle example: with a1 and a2 from wallet A chosen, tapping a1 removes it. Tapping b1
        // from wallet B replaces the selection with just b1. With nothing chosen, any tap adds its
        // coin.
        CoinSelectDialog(
            coins = scoped,
            selectedKeys = chosenKeysState.value,
            onToggle = { k ->
                // A selection stays within one wallet: a pick from another wallet starts a new selection.
                val picked = scoped.firstOrNull { it.key == k }?.walletId
                val cur = chosenKeysState.value
                val sameWallet = cur.all { q -> scoped.firstOrNull { it.key == q }?.walletId == picked }
                chosenKeysState.value = if (cur.contains(k)) cur - k else if (sameWallet) cur + k else listOf(k)
            },
            onClear = { chosenKeysState.value = emptyList() },
            onDismiss = { coinSelectOpenState.value = false },
            note = stringResource(R.string.wiz_coins_one_address),
        )
    }

}

private fun readUnit4(state: MutableState<SendMath.Unit>): SendMath.Unit = state.value
private fun readText7(state: MutableState<String>): String = state.value
private fun readPair10(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value
private fun readText13(state: MutableState<String?>): String? = state.value
private fun readFlag16(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag17(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFeeChoice19(state: MutableState<FeeChoice>): FeeChoice = state.value
private fun readText22(state: MutableState<String?>): String? = state.value
private fun readFlag25(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag26(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readList28(state: MutableState<List<String>?>): List<String>? = state.value
private fun readList31(state: MutableState<List<UtxoInfo>?>): List<UtxoInfo>? = state.value
private fun readFlag34(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag35(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCount37(state: MutableState<Int>): Int = state.value
private fun writeCount38(state: MutableState<Int>, value: Int) { state.value = value }
private fun readReviewed40(state: MutableState<Reviewed?>): Reviewed? = state.value
private fun readFlag43(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag44(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText46(state: MutableState<String?>): String? = state.value
private fun readFlag49(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag50(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText52(state: MutableState<String?>): String? = state.value
private fun readOutcome55(state: MutableState<SendOutcome?>): SendOutcome? = state.value
private fun readFlag58(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag59(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag61(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag62(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag64(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag65(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag67(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag68(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText70(state: MutableState<String?>): String? = state.value
private fun readCount84(state: MutableState<Int>): Int = state.value
private fun writeCount85(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * Turns a send or preview failure into user text, checked in order. A denied authorisation and a
 * peer rejection are recognised by type. Next comes an error carrying its own user message, then
 * any message containing insufficient, ignoring case. Last is a generic text naming the exception
 * class. The callers here pass their not-confirmed text as fallbackFailure and their
 * insufficient-funds text as fallbackUnconfirmed.
 */
private fun describe(
    fallbackFailure: String,
    context: Context,
    fallbackUnconfirmed: String,
    t: Throwable,
): String = when {
    t is SpendAuthorization.Denied -> fallbackFailure
    // The peer refused it: say why in plain language.
    t is PublicBroadcast.RejectedException -> RejectText.text(context, t.reason)
    else -> UserErrors.ownMessage(t) ?: when {
        (t.message ?: "").contains("insufficient", ignoreCase = true) -> fallbackUnconfirmed
        else -> context.getString(
            R.string.wallet_error_unexpected,
            UserErrors.className(t),
        )
    }
}

private fun readText92(state: MutableState<String?>): String? = state.value

/** Returns the wallet's node; if it cannot broadcast yet, focuses the wallet and polls up to 40 times, 500 ms apart. */
internal suspend fun ensureLive(
    model: WalletViewModel,
    autoFocus: MutableState<String?>,
    wallet: VanityWallet,
): BdkNode {
    // The same node instance is polled below, so its canBroadcast must reflect later progress
    // without a new lookup.
    val node = model.node(wallet)
    if (!node.canBroadcast) {
        // Recorded before focusing, so the wizard's dispose hook can release this wallet later.
        autoFocus.value = wallet.id
        model.focus(wallet)
        // 40 polls 500 ms apart cap the wait at about 20 s. After that the node is returned anyway
        // and the caller proceeds with it.
        repeat(40) {
            if (node.canBroadcast) return node
            delay(500)
        }
    }
    return node
}

// State accessors the submit path reads and writes the wizard's holders through.
private fun readReviewed(state: MutableState<Reviewed?>): Reviewed? = state.value
private fun setReviewed(state: MutableState<Reviewed?>, value: Reviewed?) { state.value = value }
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setResult(state: MutableState<SendOutcome?>, value: SendOutcome?) { state.value = value }
private fun setCelebrating(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readReloadCoins(state: MutableState<Int>): Int = state.value
private fun setReloadCoins(state: MutableState<Int>, value: Int) { state.value = value }

// Submits the reviewed send: authorises every transaction it needs, broadcasts in the
// background and records the outcome (or the error) in the wizard state.
internal fun submit(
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
    notifUncertain: String,
    notifiedThenFailed: String,
    notConfirmed: String,
    onSent: ((String, Long) -> Unit)?,
    focusedIdState: MutableState<String?>,
    payPeer: String?,
    resultState: MutableState<SendOutcome?>,
    celebratingState: MutableState<Boolean>,
    reloadCoinsState: MutableState<Int>,
    insufficient: String,
) {
    // Checks in order: a stored preview, no send already in flight with the caller's canSubmit
    // gate, then the funding wallet still listed. Any failing check returns silently, so repeated
    // taps do nothing while busy.
    val reviewed = readReviewed(reviewedState) ?: return
    if (readBusy(busyState) || !canSubmit) return
    val wallet = wallets[reviewed.walletId] ?: return
    Haptics.thock()
    Sfx.select()
    // Busy is set synchronously, before the coroutine starts, so a second tap is already rejected;
    // the finally block below clears it.
    setBusy(busyState, true)
    setError(errorState, null)

    // The application context does not depend on the wizard's activity, so the background work can
    // carry on after the sheet closes.
    val appCtx = context.applicationContext
    // usePeer decides whether recipient is treated as a payment-code peer for the notification and
    // the follow-up message.
    val peer = if (usePeer) recipient else null
    // For Max this is what the preview says the recipient gets; otherwise it is the reviewed
    // amount.
    val sats = if (reviewed.sendMax) reviewed.preview.recipientSats else reviewed.amount
    // Both the destination and the funding wallet's address are watched, so the result screen can
    // spot the txid through either.
    val watch = listOf(reviewed.payTo, wallet.address)

    // Launched in the view model's scope, so the send continues if the wizard leaves composition.
    model.viewModelScope.launch {
        // Set once the payment code is held; released in the finally block.
        var held = false
        try {
            // A payment to a peer that has not been notified yet needs one
            // authorization per transaction: three for a single-input plan,
            // two otherwise.
            val needsNotification = peer != null && !(PaymentCode.hasNotified(appCtx, peer))
            val spendCount = when {
                !needsNotification -> 1
                reviewed.plan is SendMath.Plan.Single -> 3
                else -> 2
            }
            // All spends are authorised up front in one call, before any network work, so a
            // refusal happens before anything is sent.
            val authorizations = VaultConfirm.authorizeAll(
                vaultReason,
                List(spendCount) { SpendAuthorization.Purpose.ONCHAIN },
            )
            if (authorizations == null) {
                setError(errorState, notConfirmed)
                return@launch
            }
            // Token 0 is always present; tokens 1 and 2 are null when fewer were requested, and
            // submitSend receives them as they are.
            val spendToken0 = authorizations[0]
            val spendToken1 = authorizations.getOrNull(1)
            val notifyToken = authorizations.getOrNull(2)
            // Keep the payment code held until the send has finished.
            if (peer != null) {
                PaymentCode.hold(appCtx)
                held = true
            }
            // The refs let submitSend report back from the IO context: whether notification work
            // started, and the txid once known.
            val notifyStarted = Ref.BooleanRef()
            val txidRef = Ref.ObjectRef<String?>()

            try {
                withContext(Dispatchers.IO) {
                // The send itself runs on IO and is handed every token and both refs.
                submitSend(wallet, reviewed, peer, appCtx, spendToken1, notifyToken, notifyStarted, spendToken0, txidRef, sats, recipient, name, onSent, model, focusedIdState)
                }

                // The txid is read only after the IO block has returned normally.
                val txidValue = txidRef.element
                if (peer != null && txidValue != null) {
                    // A failure in the follow-up message is swallowed, so it cannot turn a
                    // completed send into an error. The last argument is true when no onSent
                    // callback was given.
                    runCatching {
                        PaynymDm.afterPaid(appCtx, peer, payPeer, txidValue, sats, onSent == null)
                    }
                }
                Haptics.sent()

                // The outcome drives SendResultScreen; celebrating is set alongside it.
                setResult(resultState, SendOutcome(txid = txidRef.element, sats = sats, recipient = reviewed.payTo, contactValue = recipient, name = name, watch = watch))
                setCelebrating(celebratingState, true)
            } catch (e: PublicBroadcast.UncertainException) {
                // Checked again after the attempt, since the notification may have completed
                // during it.
                if (peer != null && !(PaymentCode.hasNotified(appCtx, peer))) {
                    // Payment not definitively sent and the peer not notified.
                    Haptics.error()
                    setError(errorState, notifUncertain)
                    setReviewed(reviewedState, null)
                    // The preview is dropped and the reload counter bumped, so the next attempt
                    // starts from fresh coins and a new preview.
                    setReloadCoins(reloadCoinsState, readReloadCoins(reloadCoinsState) + 1)
                    return@launch
                }
                // Broadcast result unknown: record what is known and report it.
                if (peer != null && reviewed.paynymIndex != null) {
                    // Records that this derived address index was used, even though the broadcast
                    // result is unknown.
                    PaymentCode.didSendWallet(appCtx, peer, reviewed.paynymIndex)
                }
                // Without a txid there is nothing to record; the outcome below still shows the
                // send as uncertain.
                if (e.txid != null) {
                    SentStore.add(
                        appCtx,
                        SentRecord(
                            txid = e.txid,
                            walletId = wallet.id,
                            recipient = reviewed.payTo,
                            amountSats = sats,
                            sentMax = reviewed.sendMax,
                            contactValue = recipient,
                            contactName = name,
                            atSec = System.currentTimeMillis() / 1000,
                        ),
                    )
                }
                Haptics.warning()
                // mesh is set when the broadcast is held for mesh relay, a subtype of the
                // uncertain case; the result screen then shows its relay status.
                setResult(resultState, SendOutcome(txid = e.txid, sats = sats, recipient = reviewed.payTo, contactValue = recipient, name = name, uncertain = true, mesh = e is PublicBroadcast.HeldForMeshException, watch = watch))
            } catch (e: Exception) {
                Haptics.error()
                // If notification work had started, the error reads the notified-then-failed text,
                // a newline, then the specific reason.
                val base = describe(notConfirmed, context, insufficient, e)
                setError(
                    errorState,
                    if (notifyStarted.element) notifiedThenFailed + "\n" + base else base,
                )
                // As on the uncertain path, the preview is discarded and the coins reloaded.
                setReviewed(reviewedState, null)
                setReloadCoins(reloadCoinsState, readReloadCoins(reloadCoinsState) + 1)
            }
        } finally {
            // Runs on every exit from the outer try, including the return after a refused
            // authorisation, so a held payment code and the busy flag are released.
            if (held) PaymentCode.release()
            setBusy(busyState, false)
        }
    }
}

/** Runs [onClick] with a haptic tap, but only while nothing is in progress. */
private fun tapIfIdle(onClick: () -> Unit, busy: MutableState<Boolean>) {
    if (!busy.value) {
        Haptics.tap()
        onClick()
    }
}

/** True when every key names a known coin and spending exactly those coins does not overspend. */
internal fun keysMatch(
    coins: List<SendMath.Coin>,
    target: Long?,
    feeRate: Long,
    option: MutableState<Boolean>,
    keys: List<String>,
): Boolean {
    // Duplicate keys or keys without a coin make the sizes differ, e.g. keys [a, a] match one coin
    // and give false; a null target also gives false.
    val chosen = coins.filter { keys.contains(it.key) }
    return chosen.size == keys.size && target != null &&
        !SendMath.overspend(SendMath.Plan.Coins(chosen), feeRate, option.value, target)
}

private fun submitIfConfirmed(canSubmit: Boolean, submit: () -> Unit) {
    if (canSubmit) {
        submit()
    }
}

/**
 * The cheap shape test runs first. A well-shaped string that fails to decode is then judged by
 * AddressCheck like any address.
 */
private fun isPaymentCode(t: String): Boolean =
    PaymentCode.looksLikePaymentCode(t) && PaymentCode.decode(t) != null

/**
 * Input size depends on whether the coin's wallet uses compressed keys; a coin whose wallet is
 * unknown is sized as if the flag were false.
 */
private fun UtxoInfo.toCoin(byId: Map<String, VanityWallet>): SendMath.Coin =
    SendMath.Coin(key, walletId, valueSats, SendMath.inputVb(byId[walletId]?.compressed ?: false))

/** Fills the form from scanned or pasted text: a payment URI sets address, label and amount. */
internal fun accept(
    raw: String,
    unit: SendMath.Unit,
    setTo: (String) -> Unit,
    setPicked: (Pair<String, String>?) -> Unit,
    setAmount: (String) -> Unit,
) {
    val s = raw.trim()
    val request = PaymentUri.parse(s)
    // A URI refused for scanning is not applied: the trimmed raw text goes into the address field
    // as it is, the label is cleared and the amount is left alone.
    if (request != null && request.scanDecision() == ChainTags.Decision.REFUSE) {
        setTo(s)
        setPicked(null)
        return
    }
    if (request != null) {
        val address = AddressCheck.normalize(request.address)
        setTo(address)
        // A blank or missing label clears any earlier one rather than keeping it.
        setPicked(request.label?.takeIf { !it.isBlank() }?.let { address to it })
        // Only a positive amount replaces the field, formatted in the currently selected unit so
        // it reads correctly there; a zero or absent amount leaves the typed text.
        request.amountSats?.let { amount ->
            amount.takeIf { it > 0L }?.let { setAmount(SendMath.format(it, unit)) }
        }
    } else {
        // Plain text that is not a URI is normalised the same way as the prefill.
        setTo(AddressCheck.normalize(s))
        setPicked(null)
    }
}

/**
 * Grouped with the default locale's separator, e.g. 1234567 becomes 1,234,567 in an English
 * locale.
 */
private fun fmt(v: Long): String = "%,d".format(v)

/**
 * Example: a 40-character string becomes its first 12 characters, an ellipsis and its last 6, 19
 * characters in all; 22 characters or fewer pass through unchanged.
 */
private fun short_(s: String): String =
    if (s.length > 22) s.take(12) + "\u2026" + s.takeLast(6) else s

@Composable
private fun linkButton(text: String, onClick: () -> Unit) {
    val style = Sha.mono(11f)
    val pp = Sha.pp
    Text(
        text,
        modifier = Modifier.clickableNoRipple {
            Haptics.tap()
            onClick()
        },
        color = pp,
        style = style,
    )
}

@Composable
private fun label(text: String) {
    val style = Sha.mono(10f)
    Text(text, color = Sha.ppDim, letterSpacing = 2.sp, style = style)
}

/**
 * The border uses c only when alpha is at least 0.5; below that the neutral line colour is drawn.
 * Example: card(Sha.pp) gets the line colour, card(Sha.pp, 0.5f, 14) a half-transparent pp border.
 */
private fun Modifier.card(c: Color, alpha: Float = 0.25f, pad: Int = 12): Modifier =
    fillMaxWidth()
        .background(Sha.ink, Sha.shape)
        .border(1.dp, if (alpha >= 0.5f) c.copy(alpha = alpha) else Sha.line, Sha.shape)
        .padding(pad.dp)

// Send step of the wallet wizard: destination entry with its links, the destination
// status line, an optional footer and the available amount card.
@Composable internal fun StepTo(
    addr: String, setA: (String) -> Unit,
    isPayNym: Boolean, qbUri: String,
    valid: Boolean, destNym: String?, isOwn: Boolean,
    sendable: Long, btcPrice: Double?,
    fixedWallet: VanityWallet?,
    selectedCoins: List<SendMath.Coin>,
    coinsLoaded: Boolean,
    onBook: () -> Unit, onScan: () -> Unit,
    onPaste: () -> Unit,
    footer: @Composable () -> Unit = {}
) {
    val ctx = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { label(stringResource(R.string.wiz_send_to)) }
            linkButton(stringResource(R.string.wiz_contacts), onBook)
            Spacer(Modifier.width(14.dp))
            linkButton(stringResource(R.string.wallet_scan), onScan)
            Spacer(Modifier.width(14.dp))
            linkButton(stringResource(R.string.wallet_paste), onPaste)
        }
        // The border brightens once the address is valid.
        Box(Modifier.fillMaxWidth()
            .border(1.dp, Sha.pp.copy(alpha = if (valid) 0.7f else 0.4f), Sha.shape)
            .padding(12.dp)) {
            // The placeholder is drawn in the same box, under the field, while the field is empty.
            if (addr.isEmpty()) Text(stringResource(R.string.wallet_send_to_placeholder),
                color = Sha.ppDim, style = Sha.mono(14f))
            // Autocorrect is off and an ASCII keyboard is requested; up to five lines let long
            // payment codes wrap.
            BasicTextField(
                value = addr,
                onValueChange = setA,
                modifier = Modifier.fillMaxWidth(),
                textStyle = Sha.mono(14f).copy(color = Sha.pp),
                cursorBrush = SolidColor(Sha.pp),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii),
                singleLine = false,
                maxLines = 5
            )
        }
        // Payment codes and text starting with PM skip the format check. A ChainTags refusal is
        // tested before the general address problem; null means no issue was found.
        val formatIssue: String? = if (isPayNym || qbUri.startsWith("PM")) null else {
            if (ChainTags.refusedForScan(addr)) {
                stringResource(R.string.chain_refuse_scan)
            } else AddressCheck.problem(addr)
        }
        // One status branch shows, in this order: payment code, format issue, PM-prefixed text
        // that is not a decodable code, then a valid address.
        if (isPayNym) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                LockGlyph(Sha.pp, size = 10.dp)
                Spacer(Modifier.width(6.dp))
                // The contact name when known, otherwise a name from PaynymName.cosmic for the
                // code.
                Text(stringResource(R.string.wallet_send_paying_named,
                        destNym ?: PaynymName.cosmic(qbUri)),
                    color = Sha.pp, style = Sha.mono(10f))
            }
            // The notify note is shown only for a payment code not yet notified.
            if (!PaymentCode.hasNotified(ctx, qbUri)) {
                Text(stringResource(R.string.wallet_send_notify_note),
                    color = Sha.ppDim, style = Sha.mono(9f))
            }
        } else if (formatIssue != null) {
            Text(formatIssue, color = Sha.danger, style = Sha.mono(10f))
        } else if (qbUri.startsWith("PM")) {
            Text(stringResource(R.string.wiz_bad_paynym),
                color = Sha.danger, style = Sha.mono(10f))
        } else if (valid) {
            // A valid address is echoed in grouped form so it can be compared with its source.
            Text("✓ ${AddressCheck.grouped(qbUri)}", color = Sha.pp, style = Sha.mono(11f))
            destNym?.let { Text("◈ $it", color = Sha.pp, style = Sha.mono(11f)) }
            if (isOwn) Text(stringResource(R.string.wiz_own_address),
                color = Sha.pp, style = Sha.mono(9f))
        }
        // The caller's footer sits between the status lines and the available card.
        footer()
        Column(Modifier.card(Sha.pp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.wiz_available), color = Sha.ppDim, style = Sha.mono(9f), letterSpacing = 1.sp)
            // Grouped with fmt, followed by a fiat line only when BtcPrice yields one for
            // btcPrice.
            Text(fmt(sendable) + " sats", color = Sha.pp, style = Sha.mono(18f, FontWeight.ExtraBold))
            BtcPrice.fiatLabel(sendable, btcPrice)?.let {
                Text(it, color = Sha.ppDim, style = Sha.mono(10f))
            }
            // A fixed wallet is named in preference to a coin count.
            if (fixedWallet != null) {
                Text(stringResource(R.string.wiz_from_fixed, fixedWallet.label),
                    color = Sha.pp, style = Sha.mono(9f))
            } else if (selectedCoins.isNotEmpty()) {
                val n = selectedCoins.size
                Text(stringResource(R.string.send_coins_selected, n, 1),
                    color = Sha.pp, style = Sha.mono(9f))
            }
            // Shown while coin discovery is still running.
            if (!coinsLoaded) {
                Text(stringResource(R.string.wiz_loading_coins),
                    color = Sha.ppDim, style = Sha.mono(9f))
            }
        }
    }
}

/**
 * Amount entry for step 2: unit tabs, a Max toggle, the number field (replaced by a large Max
 * label under Max) and one status line. It only displays values and reports edits; the caller owns
 * the text, unit and flags.
 */
@Composable
internal fun AmountCard(
    value: String, onValueChange: (String) -> Unit, unit: SendMath.Unit, onUnitChange: (SendMath.Unit) -> Unit,
    isMax: Boolean, onMaxClick: () -> Unit,
    amount: Long, maxAmount: Long, isOverspend: Boolean, isBelowDust: Boolean, overBy: Long,
    fiatRate: Double?
) {
    Column(modifier = Modifier.card(Sha.pp, pad = 14), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { label(stringResource(R.string.wiz_amount)) }
            Row(modifier = Modifier.border(1.dp, Sha.ppDim.copy(alpha = 0.5f), Sha.shape)) {
                unitTab("sats", unit == SendMath.Unit.SATS) { onUnitChange(SendMath.Unit.SATS) }
                unitTab("BTC", unit == SendMath.Unit.BTC) { onUnitChange(SendMath.Unit.BTC) }
            }
            Spacer(Modifier.width(8.dp))
            // The Max toggle is filled while active; its border is always the warn colour.
            Text(stringResource(R.string.wiz_max), color = if (isMax) Sha.bg else Sha.pp, style = Sha.mono(11f), letterSpacing = 1.sp,
                modifier = Modifier.background(if (isMax) Sha.pp else Color.Transparent).border(1.dp, Sha.warn, Sha.shape).clickableNoRipple { Haptics.select(); onMaxClick() }.padding(horizontal = 10.dp, vertical = 5.dp))
        }
        // Under Max there is no field, so the typed text is kept but hidden.
        if (isMax) {
            Text(stringResource(R.string.wiz_max), modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp), color = Sha.pp, style = Sha.mono(38f, FontWeight.ExtraBold), textAlign = TextAlign.Center)
        } else {
            Row(modifier = Modifier.fillMaxWidth().border(1.dp, if (isOverspend) Sha.danger else Sha.pp.copy(alpha = 0.4f), Sha.shape).padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The keyboard follows the unit: decimal for BTC, digits only for sats. The
                // decoration box draws a dim centred 0 behind the empty field.
                BasicTextField(value, onValueChange, modifier = Modifier.weight(1f),
                    textStyle = Sha.mono(36f, FontWeight.ExtraBold).copy(color = if (isOverspend) Sha.danger else Sha.pp, textAlign = TextAlign.Center),
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = if (unit == SendMath.Unit.BTC) KeyboardType.Decimal else KeyboardType.Number), cursorBrush = SolidColor(Sha.pp),
                    decorationBox = { inner -> Box(contentAlignment = Alignment.Center) { if (value.isEmpty()) Text("0", color = Sha.ppDim, style = Sha.mono(36f, FontWeight.ExtraBold), textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()); inner() } })
                Spacer(Modifier.width(8.dp))
                Text(if (unit == SendMath.Unit.BTC) "BTC" else "sats", color = Sha.ppDim, style = Sha.mono(14f))
            }
        }
        // Overspend takes precedence over dust, and both over the normal line. Otherwise the line
        // shows the other unit: typing in BTC shows sats, typing in sats shows BTC, plus a fiat
        // label when a rate is known. Under Max the estimate gets a ~ prefix, and a value of 0 or
        // less asks for an amount.
        val line = when {
            isOverspend -> stringResource(R.string.wiz_overspend, fmt(overBy))
            isBelowDust -> stringResource(R.string.wiz_below_dust, fmt(546))
            else -> { val shown = if (isMax) maxAmount else amount; if (shown <= 0) stringResource(R.string.wiz_enter_amount) else "${if (isMax) "~" else ""}${if (unit == SendMath.Unit.BTC) "${fmt(shown)} sats" else "${SendMath.format(shown, SendMath.Unit.BTC)} BTC"}${BtcPrice.fiatLabel(shown, fiatRate)?.let { " \u00b7 $it" } ?: ""}" }
        }
        // Red only for the overspend and dust cases.
        Text(line, color = if (isOverspend || isBelowDust) Sha.danger else Sha.ppDim, style = Sha.mono(11f), textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    }
}

/** Selectable unit tab; the selected tab is drawn on a filled background. */
@Composable
private fun unitTab(text: String, selected: Boolean, onSelect: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .background(if (selected) Sha.pp else Color.Transparent)
            .clickableNoRipple { Haptics.select(); onSelect() }
            .padding(horizontal = 10.dp, vertical = 5.dp),
        style = Sha.mono(11f),
        color = if (selected) Sha.bg else Sha.ppDim,
    )
}

/** Source-wallet label for the plan. A wallet that was not picked by hand is phrased
 *  as chosen automatically. */
@Composable
private fun fromLine(
    plan: SendMath.Plan,
    wallets: Map<String, VanityWallet>,
    manual: Boolean,
    loaded: Boolean,
    fee: Long?,
    balance: Long,
    confirmed: Boolean,
): String = when (plan) {
    is SendMath.Plan.Single -> {
        // A wallet with an empty label uses the default label text, followed by its shortened
        // address; an unknown wallet id is shown as the raw id.
        val name = wallets[plan.walletId]?.let { wallet ->
            "${wallet.label.ifEmpty { stringResource(R.string.wallet_default_label) }} · ${short_(wallet.address)}"
        } ?: plan.walletId
        if (manual) name else stringResource(R.string.wiz_from_auto_wallet, name)
    }
    is SendMath.Plan.Coins ->
        stringResource(R.string.send_coins_selected, plan.coins.size, 1)
    // The None case explains why nothing funds the send: coins still loading first, then a missing
    // fee, then a zero balance while not confirmed, otherwise the generic no-source text.
    SendMath.Plan.None -> when {
        !loaded -> stringResource(R.string.wiz_loading_coins)
        fee == null -> stringResource(R.string.wiz_from_need_fee)
        balance == 0L && !confirmed -> stringResource(R.string.wiz_from_pending)
        else -> stringResource(R.string.wiz_from_none)
    }
}

// The "from" section of the send wizard: which coins fund the spend, with links to
// go back to automatic selection or to pick the coins by hand.
@Composable
internal fun FromCard(
    plan: SendMath.Plan,
    wallets: Map<String, VanityWallet>,
    isEs: Boolean,
    coins: List<SendMath.Coin>,
    exactFee: Boolean,
    fee: Long?,
    feeRate: Long,
    sendMax: Boolean,
    manualCoins: Boolean,
    onAuto: () -> Unit,
    onChooseCoins: () -> Unit,
) {
    Column(
        Modifier.card(Sha.pp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                label(stringResource(R.string.wiz_from))
            }
            // The link back to automatic selection appears only once coins were picked by hand;
            // the other link reads edit or choose to match.
            if (manualCoins) {
                linkButton(stringResource(R.string.wiz_from_auto), onAuto)
                Spacer(Modifier.width(14.dp))
            }
            linkButton(
                stringResource(if (manualCoins) R.string.wallet_send_coins_edit else R.string.wiz_choose_coins),
                onChooseCoins,
            )
        }
        Text(
            fromLine(plan, wallets, isEs, exactFee, fee, feeRate, sendMax),
            color = if (plan == SendMath.Plan.None) Sha.ppDim else Sha.pp,
            style = Sha.mono(12f),
        )
        // Total value of the coins that fund the spend, if a source was picked.
        val note = when (plan) {
            is SendMath.Plan.Single -> {
                // For a Single plan the note totals every coin of that wallet in coins, not just
                // those the spend will use; under Max the Max wording replaces the plain one.
                val total = coins.filter { it.walletId == plan.walletId }.sumOf { it.valueSats }
                stringResource(
                    if (sendMax) R.string.wiz_from_max_note else R.string.wiz_from_single_note,
                    fmt(total),
                )
            }
            is SendMath.Plan.Coins -> {
                // A Coins plan totals exactly the picked coins.
                val total = plan.coins.sumOf { it.valueSats }
                stringResource(R.string.wiz_from_coins_total, fmt(total))
            }
            SendMath.Plan.None -> null
        }
        note?.let {
            Text(
                it,
                color = Sha.ppDim,
                style = Sha.mono(9f),
            )
        }
    }
}

/**
 * Fee chooser with three preset chips when estimates exist and a loading or unavailable line
 * otherwise. A custom sat/vB field is always present. Choices and typing are reported through
 * onSelect and onCustomText; the caller owns both values.
 */
@Composable
internal fun FeeCard(
    presets: FeeEstimates.Presets?,
    loading: Boolean,
    choice: FeeChoice,
    onSelect: (FeeChoice) -> Unit,
    customText: String,
    onCustomText: (String) -> Unit,
    customRate: Long?,
    estimatedFee: Long,
) {
    Column(
        Modifier.card(Sha.pp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                label(stringResource(R.string.wiz_network_fee))
            }
            // The estimate line appears only when a customRate is passed, pairing that rate with
            // estimatedFee.
            if (customRate != null) {
                Text(
                    stringResource(R.string.wiz_fee_est, fmt(customRate), fmt(estimatedFee)),
                    color = Sha.ppDim,
                    style = Sha.mono(9f),
                )
            }
        }

        // Presets take precedence over the loading flag; with neither, the unavailable text leaves
        // Custom as the remaining choice.
        if (presets != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                feeChip(stringResource(R.string.wiz_fee_economy), presets.slow, choice == FeeChoice.ECONOMY, Modifier.weight(1f)) { onSelect(FeeChoice.ECONOMY) }
                feeChip(stringResource(R.string.wiz_fee_normal), presets.normal, choice == FeeChoice.NORMAL, Modifier.weight(1f)) { onSelect(FeeChoice.NORMAL) }
                feeChip(stringResource(R.string.wiz_fee_fast), presets.fast, choice == FeeChoice.FAST, Modifier.weight(1f)) { onSelect(FeeChoice.FAST) }
            }
        } else if (loading) {
            Text(stringResource(R.string.wiz_fee_loading), color = Sha.ppDim, style = Sha.mono(9f))
        } else {
            Text(stringResource(R.string.wiz_fee_unavailable), color = Sha.pp, style = Sha.mono(9f))
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The Custom tab and the field border are highlighted only while Custom is the current
            // choice.
            val customEnabled = choice == FeeChoice.CUSTOM
            Text(
                stringResource(R.string.wiz_fee_custom),
                color = if (customEnabled) Sha.bg else Sha.ppDim,
                style = Sha.mono(10f),
                letterSpacing = 1.sp,
                modifier = Modifier
                    .background(if (customEnabled) Sha.pp else Color.Transparent)
                    .border(1.dp, Sha.ppDim.copy(alpha = 0.5f), Sha.shape)
                    .clickableNoRipple {
                        Haptics.select()
                        onSelect(FeeChoice.CUSTOM)
                    }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
            )
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier
                    .weight(1f)
                    .border(1.dp, if (customEnabled) Sha.pp else Sha.ppDim.copy(alpha = 0.4f), Sha.shape)
                    .padding(8.dp),
            ) {
                // Placeholder shown beneath the empty field
                if (customText.isEmpty()) {
                    Text("sat/vB", color = Sha.ppDim, style = Sha.mono(13f))
                }
                BasicTextField(
                    value = customText,
                    onValueChange = onCustomText,
                    textStyle = Sha.mono(13f).copy(color = Sha.pp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    cursorBrush = SolidColor(Sha.pp),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.width(8.dp))
            Text("sat/vB", color = Sha.ppDim, style = Sha.mono(9f))
        }

        // Flags a custom rate above three times the fast preset.
        if (choice == FeeChoice.CUSTOM && presets != null && customRate != null && customRate > presets.fast * 3) {
            // Example: with the fast preset at 20 sat/vB, a custom 61 shows the note and 60 does
            // not.
            Text(
                stringResource(R.string.wiz_fee_high_note, fmt(presets.fast)),
                color = Sha.pp,
                style = Sha.mono(9f),
            )
        }
    }
}

/**
 * One preset tile, with the label over its rate, filled when selected and sized by the weight
 * modifier passed in.
 */
@Composable
private fun feeChip(
    label: String,
    rate: Long,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .background(if (selected) Sha.pp else Color.Transparent)
            .border(1.dp, Sha.ppDim.copy(alpha = 0.5f), Sha.shape)
            .clickableNoRipple { Haptics.select(); onClick() }
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = if (selected) Sha.bg else Sha.ppDim,
            letterSpacing = 1.sp, maxLines = 1, style = Sha.mono(9f))
        // Rates print raw, without grouping, e.g. 12 sat/vB.
        Text("$rate sat/vB", color = if (selected) Sha.bg else Sha.ppDim,
            maxLines = 1, style = Sha.mono(10f))
    }
}

/** Review step: summary of the planned payment before it is confirmed. */
@Composable
internal fun StepReview(
    reviewed: Reviewed?,
    building: Boolean,
    error: String?,
    toLabel: String?,
    isPaymentCode: Boolean,
    address: String,
    context: Context,
    sendMax: Boolean,
    amountSats: Long,
    maxSats: Long,
    btcPrice: Double?,
    plan: SendMath.Plan,
    wallets: Map<String, VanityWallet>,
    coins: List<SendMath.Coin>,
    utxos: List<UtxoInfo>,
    index: Int,
    value: Long,
    showBrand: Boolean,
    blocks: Long?,
    reading: PrivacyScore.Reading?,
    canApply: (List<String>) -> Boolean,
    onApply: (List<String>) -> Unit,
    onPsbtExport: (psbt: String) -> Unit,
) {
    // Title, then a building marker and any error, then the summary card. The card is drawn even
    // before a preview exists, using the screen's own amount.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            stringResource(R.string.wiz_review_title),
            color = Sha.pp, letterSpacing = 1.sp, style = Sha.mono(11f),
        )
        if (building) {
            Text("\u29d7 " + stringResource(R.string.wiz_building), color = Sha.ppDim, style = Sha.mono(10f))
        }
        error?.let {
            Text(it, color = Sha.danger, style = Sha.mono(11f))
        }
        Column(
            Modifier.card(Sha.pp, 0.4f, 14),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With a label, the To row names it and the address goes on an unlabelled row beneath;
            // without one, the address row carries the To label.
            toLabel?.let { reviewRow(stringResource(R.string.wiz_r_to), it, color = Sha.pp) }
            // A payment code is shortened; a plain address is grouped.
            reviewRow(
                if (toLabel == null) stringResource(R.string.wiz_r_to) else "",
                if (isPaymentCode) short_(address) else AddressCheck.grouped(address),
                10f, Sha.pp,
            )
            if (isPaymentCode) {
                // The derived address appears only once a preview exists.
                reviewed?.let {
                    reviewRow("", AddressCheck.grouped(it.payTo), 9f, Sha.ppDim)
                }
                // Estimated cost of the notification transaction for an unknown payment code.
                val notifyCost = (blocks ?: 1L) * 300L + 600L
                // Example: blocks of 2 gives 2 × 300 + 600 = 1,200 in the notify text; with blocks
                // null the factor is 1, giving 900.
                Text(
                    if (PaymentCode.hasNotified(context, address)) stringResource(R.string.wiz_paynym_known)
                    else stringResource(R.string.wiz_paynym_notify, fmt(notifyCost)),
                    color = Sha.pp, style = Sha.mono(9f),
                )
            }
            divider()
            // With a stored preview, a Max send shows what the preview delivers to the recipient.
            // Without one, Max shows the estimate and otherwise the typed amount.
            val amount = when {
                reviewed != null -> if (reviewed.sendMax) reviewed.preview.recipientSats else reviewed.amount
                sendMax -> maxSats
                else -> amountSats
            }
            reviewRow(stringResource(R.string.wiz_r_amount), fmt(amount) + " sats", 15f, Sha.pp)
            reviewRow(
                "",
                SendMath.format(amount, SendMath.Unit.BTC) + " BTC" +
                    (BtcPrice.fiatLabel(amount, btcPrice)?.let { " \u00b7 $it" } ?: ""),
                10f, Sha.ppDim,
            )
            // fromLine receives loaded as true here, so its loading text never appears on review.
            reviewRow(
                stringResource(R.string.wiz_r_from),
                fromLine(plan, wallets, showBrand, true, blocks, amountSats, sendMax),
                11f, Sha.pp,
            )
            reviewed?.let {
                // Counts the inputs the preview actually spends.
                reviewRow("", stringResource(R.string.wiz_r_inputs, it.preview.inputKeys.size), 9f, Sha.ppDim)
            }
            if (reviewed != null) {
                val feeSats = reviewed.preview.feeSats
                // Example: a 500-sat fee on 25,000 sats is 2.0%; with no amount the share is 0.
                val feePct = if (amount > 0L) feeSats.toDouble() / amount * 100 else 0.0
                // A rate above 100 sat/vB or a fee above 5,000,000 sats colours the fee red; only
                // the rate case adds the warning text below.
                val highFee = reviewed.rate > 100L || feeSats > 5_000_000L
                reviewRow(
                    stringResource(R.string.wiz_r_fee), fmt(feeSats) + " sats",
                    color = if (highFee) Sha.danger else Sha.pp,
                )
                // Shares under 0.1% get two decimals (e.g. 0.04), larger ones one decimal (e.g.
                // 2.0); Locale.US keeps the decimal point a dot.
                reviewRow(
                    "",
                    stringResource(
                        R.string.wiz_r_fee_detail,
                        fmt(reviewed.rate),
                        String.format(Locale.US, if (feePct < 0.1) "%.2f" else "%.1f", feePct),
                    ),
                    9f,
                    if (feePct >= 10.0) Sha.pp else Sha.ppDim,
                )
                if (reviewed.rate > 100L) {
                    Text(
                        stringResource(R.string.wallet_send_confirm_high_fee),
                        color = Sha.danger, style = Sha.mono(10f),
                    )
                }
                divider()
                // Saturates instead of overflowing.
                val total = runCatching { Math.addExact(amount, feeSats) }.getOrDefault(Long.MAX_VALUE)
                reviewRow(stringResource(R.string.wiz_r_total), fmt(total) + " sats", 15f, Sha.pp)
                BtcPrice.fiatLabel(total, btcPrice)?.let { reviewRow("", it, 10f, Sha.ppDim) }
                // At 10% or more the share is repeated as a whole-number warning, e.g. 12.6 shows
                // as 13.
                if (feePct >= 10.0) {
                    Text(
                        stringResource(R.string.wiz_fee_share_warning, String.format(Locale.US, "%.0f", feePct)),
                        color = Sha.pp, style = Sha.mono(9f),
                    )
                }
            }
        }
        // The wallet whose frozen and immature coins are noted. A Coins plan is taken as its first
        // coin's wallet, which needs at least one coin. None gives null, which no coin's wallet id
        // equals.
        val walletId = when (plan) {
            is SendMath.Plan.Single -> plan.walletId
            is SendMath.Plan.Coins -> plan.coins.first().walletId
            SendMath.Plan.None -> null
        }
        val frozenSats = utxos.filter { it.walletId == walletId && it.frozen }.sumOf { it.valueSats }
        if (frozenSats > 0L) {
            Text(stringResource(R.string.wiz_note_frozen, fmt(frozenSats)), color = Sha.pp, style = Sha.mono(9f))
        }
        // Frozen coins are excluded, so a coin that is both frozen and immature is counted once,
        // under frozen.
        val immatureSats = utxos.filter { it.walletId == walletId && it.immature && !it.frozen }
            .sumOf { it.valueSats }
        if (immatureSats > 0L) {
            Text(
                stringResource(R.string.wallets_immature_line, fmt(immatureSats)),
                color = Sha.pp, style = Sha.mono(9f),
            )
        }
        // canApply and onApply are passed straight through to the privacy card.
        reading?.let { SendPrivacyCard(it, canApply, onApply) }
        Text(stringResource(R.string.wiz_irreversible), color = Sha.ppDim, style = Sha.mono(9f))
        // PSBT export is offered only for a previewed single-wallet plan paying a plain address.
        if (reviewed != null && reviewed.plan is SendMath.Plan.Single && !isPaymentCode) {
            Text(
                stringResource(R.string.wiz_export_psbt),
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, Sha.pp.copy(alpha = 0.6f), Sha.shape)
                    .clickableNoRipple { stepReviewAction(onPsbtExport, reviewed) }
                    .padding(vertical = 10.dp),
                color = Sha.pp,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center,
                style = Sha.mono(11f),
            )
        }
    }
}



// Hands the reviewed transaction's PSBT (base64) to the callback.
private fun stepReviewAction(onReview: (String) -> Unit, r: Reviewed) = onReview(r.preview.psbtB64)

@Composable private fun divider() =
    Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.ppDim.copy(alpha = 0.2f)))

// One label/value line of the review screen: fixed-width dimmed label, value fills the rest.
@Composable private fun reviewRow(k: String, v: String, size: Float = 13f, color: Color = Sha.pp) {
    Row(modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        Text(k, modifier = Modifier.width(70.dp).padding(top = 2.dp),
            color = Sha.ppDim, letterSpacing = 1.sp, style = Sha.mono(9f))
        Text(v, modifier = Modifier.weight(1f),
            color = color, style = Sha.mono(size))
    }
}

// Result screen after a send: outcome, mempool check, txid copy and saving the recipient.
@Composable
internal fun SendResultScreen(outcome: SendOutcome, fiatRate: Double?, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Once set, copied switches the txid row's Copy label to Copied for the rest of the screen.
    var copied by remember { mutableStateOf(false) }
    var saveSheetOpen by remember { mutableStateOf(false) }
    // Becomes true once the recipient was saved as a contact.
    var saved by remember { mutableStateOf(false) }
    var contactName by remember { mutableStateOf("") }

    // Mempool check state.
    // 0 = checking · 1 = seen · 2 = not seen
    var verifyState by remember { mutableStateOf(0) }
    // A payment code recipient gets payment-code wording on the save CTA.
    val isPayCode = isPaymentCode(outcome.contactValue)
    // Recomputed when [saved] flips, so the CTA swaps right after saving.
    val isAlreadySaved = remember(saved) {
        // Looked up by contactValue; a recipient already in the book hides the save prompt.
        Contacts.contactFor(ctx, outcome.contactValue) != null
    }
    // Prefer the stored contact name over outcome.name; without either, the short
    // recipient form is shown.
    val storedLabel = remember(saved) { Contacts.nameFor(ctx, outcome.contactValue) }
    // A stored contact name shows even if the send carried another name; with neither, the
    // recipient appears shortened by short_.
    val label = storedLabel ?: outcome.name

    // Mempool check for a confirmed broadcast: up to 8 rounds over the watched
    // addresses, 4 s apart. Seen → 1, never seen → 2.
    val probe = outcome.txid
    // Uncertain sends and sends without a txid skip the check; their verification line is not
    // shown either.
    if (probe != null && !outcome.uncertain) {
        LaunchedEffect(probe) {
            // Each round checks every watched address; a request error counts as not seen for that
            // address, and the first match ends the loop. Each round also waits after checking, so
            // the not-seen verdict comes after about 32 s.
            repeat(8) {
                val seen = outcome.watch.any { watch ->
                    runCatching {
                        ApiClient.api.walletMempool(watch).txs.any { it.txid == outcome.txid }
                    }.getOrDefault(false)
                }
                if (seen) {
                    verifyState = 1
                    return@LaunchedEffect
                }
                kotlinx.coroutines.delay(4_000)
            }
            verifyState = 2
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // A confirmed send gets the animated check; an uncertain one gets the warning block.
        if (!outcome.uncertain) {
            // single-shot pop: the ✓ bursts in, a ring pulse
            // radiates outward once. Nothing loops.
            var popped by remember { mutableStateOf(false) }
            // The spring starts at 0.3 scale and settles at 1 once popped turns true in the effect
            // below.
            val popScale by animateFloatAsState(
                if (popped) 1f else 0.3f, spring(0.55f, 300f), label = "pop")
            val popAlpha by animateFloatAsState(
                if (popped) 1f else 0f, tween(300), label = "popa")
            val ring by animateFloatAsState(
                if (popped) 1f else 0f, tween(550, 50), label = "ring")
            // popped flips once, on first composition, which starts all three animations and plays
            // the success feedback.
            LaunchedEffect(Unit) {
                popped = true
                Haptics.success()
                Sfx.success()
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(contentAlignment = Alignment.Center) {
                    Box(
                        Modifier
                            .size(30.dp)
                            .graphicsLayer {
                                // Example: ring at 0.5 gives scale 3.2 and alpha 0.45; at 1 the
                                // ring is 6× its size and fully transparent.
                                val s = 0.4f + ring * 5.6f
                                scaleX = s; scaleY = s; alpha = (1f - ring) * 0.9f
                            }
                            .border(1.5.dp, Sha.ok, CircleShape),
                    )
                    Text(
                        "✓",
                        Modifier.graphicsLayer {
                            scaleX = popScale; scaleY = popScale; alpha = popAlpha
                        },
                        color = Sha.ok,
                        style = Sha.mono(28f, FontWeight.ExtraBold),
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    stringResource(R.string.wiz_sent),
                    color = Sha.ok,
                    style = Sha.mono(20f, FontWeight.ExtraBold),
                    letterSpacing = 2.sp,
                )
            }
        } else {
            // Uncertain: warn block.
            LaunchedEffect(Unit) { Haptics.warning() }
            Column(
                Modifier.card(Sha.pp, 0.5f, 14),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("⧗", color = Sha.pp, style = Sha.mono(26f, FontWeight.ExtraBold))
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(R.string.wiz_uncertain_title),
                        color = Sha.warn, style = Sha.mono(16f, FontWeight.ExtraBold), letterSpacing = 1.sp)
                }
                Text(stringResource(R.string.wiz_uncertain_body), color = Sha.fg, style = Sha.mono(11f))
            }
            // A mesh send with a txid shows its relay status here.
            if (outcome.mesh && outcome.txid != null) {
                MeshSendStatus(outcome.txid)
            }
        }

        // Amount + recipient.
        Column(
            Modifier.card(Sha.pp, 0.3f, 14),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The amount is shown with a leading minus sign, as money leaving the wallet.
            Text(
                "−${fmt(outcome.sats)} sats",
                color = Sha.pp,
                style = Sha.mono(26f, FontWeight.ExtraBold),
                maxLines = 1,
            )
            Text(
                buildString {
                    append(SendMath.format(outcome.sats, SendMath.Unit.BTC)); append(" BTC")
                    BtcPrice.fiatLabel(outcome.sats, fiatRate)?.let { append(" · ").append(it) }
                },
                color = Sha.ppDim,
                style = Sha.mono(11f),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.wiz_to), color = Sha.ppDim, style = Sha.mono(10f))
                Spacer(Modifier.width(6.dp))
                // The chosen label, or the recipient shortened to one line.
                Text(label ?: short_(outcome.recipient), color = Sha.hero, style = Sha.mono(12f), maxLines = 1)
            }
        }

        // txid with copy.
        outcome.txid?.let { txid ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Sha.ink, Sha.shape)
                    .border(1.dp, Sha.line, Sha.shape)
                    .clickableNoRipple {
                        // Tapping anywhere on the row copies the full txid.
                        clipboard.setText(AnnotatedString(txid))
                        copied = true
                    }
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Text("txid", color = Sha.faint, style = Sha.mono(9f),
                        letterSpacing = 1.sp, modifier = Modifier.weight(1f))
                    Text(stringResource(if (copied) R.string.wiz_copied else R.string.wiz_copy),
                        color = if (copied) Sha.ok else Sha.pp,
                        style = Sha.mono(9f))
                }
                Text(txid, color = Sha.pp, style = Sha.mono(11f))
            }
            // Mempool check result, then a link to a block explorer.
            if (!outcome.uncertain) {
                // 0 shows checking, 1 seen in green, and any other value not seen, in red and at a
                // smaller size.
                val (vText, vColor, vSize) = when (verifyState) {
                    0 -> Triple(R.string.wallets_verify_checking, Sha.pp, 11f)
                    1 -> Triple(R.string.wallets_verify_seen, Sha.ok, 11f)
                    else -> Triple(R.string.wallets_verify_not_seen, Sha.danger, 10f)
                }
                Text(stringResource(vText), color = vColor, style = Sha.mono(vSize))
                Text(
                    stringResource(R.string.wiz_view_explorer),
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, Sha.pp.copy(alpha = 0.5f), Sha.shape)
                        .clickableNoRipple {
                            // A failure to open a viewer is swallowed, so with no app to handle
                            // the link the tap does nothing.
                            runCatching {
                                ctx.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        android.net.Uri.parse("https://mempool.space/tx/$txid"),
                                    ),
                                )
                            }
                        }
                        .padding(vertical = 10.dp),
                    color = Sha.pp,
                    style = Sha.mono(11f),
                    textAlign = TextAlign.Center,
                    letterSpacing = 1.sp,
                )
            }
        }

        // Save the recipient as a contact, unless it already is one.
        if (outcome.contactValue.isNotEmpty() && (!isAlreadySaved || saved)) {
            // Saving turns isAlreadySaved true, which is why saved also passes the outer
            // condition: the confirmation line stays instead of the block vanishing.
            if (saved) {
                Text(stringResource(R.string.wiz_saved_contact),
                    color = Sha.ok, style = Sha.mono(11f))
            } else if (saveSheetOpen) {
                // Name field with Save / Cancel.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        stringResource(
                            if (isPayCode) R.string.wiz_save_paynym
                            else R.string.wiz_save_recipient
                        ),
                        color = Sha.ppDim,
                        style = Sha.mono(10f),
                        letterSpacing = 1.sp,
                    )
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .border(1.dp, Sha.pp.copy(alpha = 0.4f), Sha.shape)
                            .padding(10.dp),
                    ) {
                        if (contactName.isEmpty()) {
                            Text(stringResource(R.string.book_name_field),
                                color = Sha.ppDim, style = Sha.mono(13f))
                        }
                        BasicTextField(
                            contactName,
                            { contactName = it },
                            Modifier.fillMaxWidth(),
                            textStyle = Sha.mono(13f).copy(color = Sha.pp),
                            singleLine = true,
                            cursorBrush = SolidColor(Sha.pp),
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        sheetBtn(
                            stringResource(R.string.sw_save),
                            Sha.pp,
                            Modifier.weight(1f),
                            true,
                        ) {
                            // The name is trimmed before the upsert. Setting saved right after it
                            // re-runs the lookups keyed on saved.
                            Contacts.upsert(ctx, contactName.trim(), outcome.contactValue)
                            saved = true
                            saveSheetOpen = false
                        }
                        sheetBtn(
                            stringResource(R.string.wallet_cancel),
                            Sha.ppDim,
                            Modifier.weight(1f),
                        ) { saveSheetOpen = false }
                    }
                }
            } else {
                // Opens the sheet prefilled with outcome.name.
                Text(
                    stringResource(
                        if (isPayCode) R.string.wiz_save_paynym_cta
                        else R.string.wiz_save_recipient_cta
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, Sha.pp, Sha.shape)
                        .clickableNoRipple {
                            Haptics.tap()
                            // The name field starts from the name the send carried, or empty.
                            contactName = outcome.name ?: ""
                            saveSheetOpen = true
                        }
                        .padding(vertical = 11.dp),
                    color = Sha.pp,
                    style = Sha.mono(12f, FontWeight.ExtraBold),
                    textAlign = TextAlign.Center,
                    letterSpacing = 1.sp,
                )
            }
        }

        Text(
            stringResource(R.string.wiz_close),
            modifier = Modifier
                .fillMaxWidth()
                .background(Sha.pp, Sha.shape)
                .clickableNoRipple { Haptics.tap(); onClose() }
                .padding(vertical = 14.dp),
            color = Sha.bg,
            style = Sha.mono(15f, FontWeight.ExtraBold),
            textAlign = TextAlign.Center,
            letterSpacing = 1.sp,
        )
        Spacer(Modifier.height(12.dp))
    }
}

// Copies a result line to the clipboard and marks it as copied.
private fun copyResultLine(
    clip: ClipboardManager,
    line: String,
    copiedField: MutableState<Boolean>
) {
    Haptics.select()
    clip.setText(AnnotatedString(line))
    copiedField.value = true
}

// Opens the transaction in the block explorer; failures are ignored.
private fun openTxInExplorer(
    ctx: Context,
    txid: String
) {
    Haptics.tap()
    runCatching {
        // If findActivity returns null nothing starts, and any launch error is also swallowed.
        ctx.findActivity()?.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://mempool.space/tx/$txid"))
        )
    }
}

// Saves the recipient as a contact under the entered name and closes the save prompt.
private fun saveRecipientContact(
    ctx: Context,
    outcome: SendOutcome,
    contactField: MutableState<String>,
    savedField: MutableState<Boolean>,
    savingField: MutableState<Boolean>
) {
    Haptics.thock()
    // saved becomes true only when upsert returns a non-null result; the name is passed as typed,
    // without trimming.
    savedField.value = Contacts.upsert(ctx, contactField.value, outcome.contactValue) != null
    // The prompt closes whether or not the save succeeded.
    savingField.value = false
}
