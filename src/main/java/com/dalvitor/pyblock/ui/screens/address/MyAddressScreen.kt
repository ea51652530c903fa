/*
 * Renders the mining-address screen: MyAddressScreen collects MyAddressViewModel's state, keeps
 * the add-form flag and the last-copied value, and hands them to PullToRefreshContent, which
 * stacks the address section, the status, worker, chart, payout, earnings and order cards, and the
 * connect card. Copying goes through one lambda that writes the system clipboard and records the
 * value. Each row compares its own value to that record to show a "copied" label, and an effect
 * clears the record after 1.5 s. User actions go back to the model through select, remove, add
 * followed by refresh, and setRange. A locked chart range is sent to PaywallBus instead of
 * setRange.
 */
package com.dalvitor.pyblock.ui.screens.address

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvitor.pyblock.BuildConfig
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.crypto.AddressCheck
import com.dalvitor.pyblock.data.model.AddressOrder
import com.dalvitor.pyblock.data.model.HashratePoint
import com.dalvitor.pyblock.data.model.HistoryRange
import com.dalvitor.pyblock.data.model.OceanData
import com.dalvitor.pyblock.data.model.PoolEndpoint
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.data.model.TrackedAddress
import com.dalvitor.pyblock.data.model.Utxo
import com.dalvitor.pyblock.data.model.WorkerInfo
import com.dalvitor.pyblock.data.model.poolNameForPort
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.data.perks.TierRules
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.data.store.PoolDirectory
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.HashrateChart
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.mining.MiningStat
import com.dalvitor.pyblock.ui.screens.mining.PyPool
import com.dalvitor.pyblock.ui.screens.mining.ShaChainInfo
import com.dalvitor.pyblock.ui.screens.pro.PaywallBus
import com.dalvitor.pyblock.ui.screens.pro.PaywallContext
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.ShaPageHeader
import com.dalvitor.pyblock.ui.sha.shaCard
import kotlinx.coroutines.delay

/**
 * My Address: the tracked addresses, the workers of the selected one, and
 * pull-to-refresh to reload them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyAddressScreen(onMakeOne: () -> Unit = {}) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // model and its loaded data survive recomposition and configuration changes.
    val model: MyAddressViewModel = viewModel()
    // The State object is kept alongside the delegated value so it can be passed down whole;
    // PullToRefreshContent reads state2.value itself instead of receiving a snapshot.
    val uiState = model.state.collectAsState()
    val state by uiState
    // The context is used only to reach the system ClipboardManager inside the copy lambda, which
    // is why that lambda is remembered with context as its key.
    val context = LocalContext.current
    // Whether the add form is open, and the value copied last (shown as "copied" for a moment).
    val expanded = remember { mutableStateOf(false) }
    // Holds the last copied string, or null when nothing is flashing. The same MutableState object
    // goes down as state1, so every row reads one shared value.
    val copiedState = remember { mutableStateOf<String?>(null) }
    var copied by copiedState
    // The lambda is remembered with context as its key, so its identity stays stable across
    // recompositions and is rebuilt only when the context changes.
    val copy = remember(context) {
        { value: String ->
            Haptics.tap()
            // getSystemService can return null, and the safe call then skips setting the clip. The
            // assignment below still runs, so the UI shows "copied" even in that case.
            context.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("", value))
            // Setting this restarts the LaunchedEffect keyed on copied, which starts the 1.5 s
            // countdown.
            copied = value
        }
    }
    // Clear the "copied" flash after a short delay.
    LaunchedEffect(copied) {
        // The effect is keyed on copied, so a new copy cancels the pending delay and starts over.
        // For example, copying A at 0 s and B at 1 s clears B at 2.5 s, and A's coroutine never
        // resets anything. Setting null relaunches the effect, which then does nothing.
        if (copied != null) {
            delay(1500)
            copied = null
        }
    }
    // Refresh the pool directory once when the screen opens.
    LaunchedEffect(Unit) { PoolDirectory.refresh() }
    val tracked = state.addresses
    // Falls back to the first tracked address when the selected one matches none of them, for
    // example after it was removed. sel is null only when nothing is tracked.
    val sel = tracked.firstOrNull { it.address == state.selected } ?: tracked.firstOrNull()
    val payouts = state.workers
    // No payout data yet means an empty worker list, and the cards below then show their empty
    // states.
    val workers = payouts?.worker ?: emptyList()
    // The same loading flag drives the pull indicator here and the first-load "reading" text in
    // PullToRefreshContent.
    val refreshing = state.loading
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { model.refresh() },
        modifier = Modifier.fillMaxSize().background(Sha.bg),
    ) {
        // copy goes in as onAction, and the add-form flag, the copied record and the whole UI
        // state go in as MutableState/State objects. The child reads and writes those objects
        // directly.
        PullToRefreshContent(tracked, sel, model, copy, workers, expanded, copiedState, uiState, onMakeOne)
    }
}

// Labelled value row; when copyable, a tap hands the value to onCopy, and the value
// last copied is shown as a "copied" note instead.
@Composable
private fun Kv(
    label: String, value: String, copyable: Boolean, copied: String?,
    onCopy: (String) -> Unit,
) {
    // The whole row is the tap target. A row that isn't copyable swallows the tap without doing
    // anything.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickableNoRipple { if (copyable) onCopy(value) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label column is a fixed 92 dp so values in successive rows line up. StratumRow uses
        // the same width.
        Text(
            label, modifier = Modifier.width(92.dp),
            color = Sha.faint, letterSpacing = 1.sp, maxLines = 1,
            style = Sha.mono(8f, FontWeight.ExtraBold),
        )
        Spacer(Modifier.width(8.dp))
        // The comparison is on the value itself, so two rows with the same value both show the
        // copied label at once.
        val shown = if (copied == value) stringResource(R.string.shmt_mtool_copied) else value
        // weight(1f) gives the value whatever width is left after the 92 dp label and the 8 dp
        // spacer. Longer values wrap to two lines and are then cut off with an ellipsis.
        Text(
            shown, modifier = Modifier.weight(1f),
            color = if (copyable) Sha.fg else Sha.faint,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = Sha.mono(9f, FontWeight.ExtraBold),
        )
    }
}

/**
 * Scrollable content of the address screen's pull-to-refresh box: the address section, then,
 * once an address is active, status, workers, chart, payouts, earnings and orders, and finally
 * the connect card.
 */
@Composable
private fun BoxScope.PullToRefreshContent(
    list: List<TrackedAddress>,
    address: TrackedAddress?,
    model: MyAddressViewModel,
    onAction: (String) -> Unit,
    list1: List<WorkerInfo>,
    state: MutableState<Boolean>,
    state1: MutableState<String?>,
    state2: State<AddressUiState>,
    onMakeOne: () -> Unit,
) {
    // The padding comes after verticalScroll, so it belongs to the scrolled content and scrolls
    // with it instead of framing a fixed viewport.
    val modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(20.dp)
    val vertical = Arrangement.spacedBy(18.dp)
    Column(modifier = modifier, verticalArrangement = vertical, horizontalAlignment = Alignment.Start) {
        ShaPageHeader(
            stringResource(R.string.shmt_addr_mining),
            Modifier.padding(bottom = 0.dp)
        )
        // The form flag and the last-copied value are read once per recomposition. The lambdas
        // below write back through the state objects themselves.
        val expanded = state.value
        val input = state1.value
        // Flips the add form between open and closed; AddressSection shows the toggle text as
        // "done" while it is open.
        val onToggle: () -> Unit = { state.value = !state.value }
        val onSelect: (String) -> Unit = { model.select(it) }
        // The warning haptic plays before the model drops the address, so feedback comes even if
        // removing triggers an immediate recomposition.
        val onRemove: (String) -> Unit = {
            Haptics.warning()
            model.remove(it)
        }
        // After adding, the form closes and a refresh starts, so the new address's data starts
        // loading without a pull gesture.
        val onAdd: (String, String?) -> Unit = { first, second ->
            model.add(first, second)
            state.value = false
            model.refresh()
        }
        // The last-copied value goes in as AddressSection's label parameter. PinnedRow compares it
        // to the pinned address to choose between the copy and copied texts.
        AddressSection(list, address, expanded, input, onToggle, onSelect, onAction, onRemove, onAdd, onMakeOne)
        if (address != null) {
            // The reading placeholder replaces the cards only while loading is true and ready is
            // false. During a later pull-to-refresh, ready keeps the existing cards on screen.
            if (state2.value.loading && !state2.value.ready) {
                val reading = stringResource(R.string.shmt_mtool_reading)
                val style = Sha.mono(10.0f)
                Text(text = reading, color = Sha.pp, style = style)
            } else {
                // MyStatus and WorkersCard both get list1, which is the payouts' worker list
                // computed in MyAddressScreen.
                MyStatus(list1)
                val workers = state2.value.workers
                // The first argument is workers?.workers from the current state; WorkersCard shows
                // it as a total count in the header when it is non-null.
                WorkersCard(workers?.workers, list1)
                val chart = state2.value.chart
                val chartRange = state2.value.chartRange
                val chartLoading = state2.value.chartLoading
                // A gated range opens the paywall instead of switching the chart.
                val onRange: (HistoryRange, Boolean) -> Unit = { r, z1 ->
                    Haptics.tap()
                    if (z1) {
                        // The chart range is left unchanged; only the paywall opens, tagged with
                        // the long-charts gate.
                        PaywallBus.present(PaywallContext.gate(TierGate.LONG_CHARTS))
                    } else {
                        // Only unlocked ranges reach the model, which then reloads the chart for
                        // that range.
                        model.setRange(r)
                    }
                }
                ChartCard(chart, chartRange, chartLoading, onRange)
                // payoutsLoaded false becomes loading true, and PayoutsCard uses that to pick its
                // busy text when utxos is still null.
                PayoutsCard(state2.value.payouts, !state2.value.payoutsLoaded, onAction)
                val ocean = state2.value.ocean
                // The earnings card appears only when OCEAN data exists, whether or not workers
                // are present.
                if (ocean != null) {
                    EarningsCard(ocean)
                }
                val ocean1 = state2.value.ocean
                // Three cases: no workers but OCEAN data shows OceanFallback; no workers and no
                // OCEAN data shows NotMiningHere; any workers shows neither. OceanFallback's
                // address parameter gets the last-copied value.
                if (list1.isEmpty() && ocean1 != null) {
                    OceanFallback(ocean1, state1.value, onAction)
                } else if (list1.isEmpty()) {
                    NotMiningHere()
                }
                // The orders card is left out entirely when there are no orders, so no empty frame
                // appears.
                if (!state2.value.orders.isEmpty()) {
                    OrdersCard(state2.value.orders)
                }
            }
        }
        // The connect card is always shown, even with no tracked address; a null address gives a
        // placeholder username that can't be copied.
        ConnectCard(address, state1.value, onAction)
        // Leaves room at the bottom so the last card can scroll clear of the screen edge.
        Spacer(Modifier.height(30.dp))
    }
}

// Title row with the add/done toggle, address chips when there are several,
// the pinned address and the add form.
@Composable
private fun AddressSection(
    list: List<TrackedAddress>,
    address: TrackedAddress?,
    isDone: Boolean,
    label: String?,
    onAddClick: () -> Unit,
    onChipClick: (address: String) -> Unit,
    onPinnedCopy: (address: String) -> Unit,
    onPinnedRemove: (address: String) -> Unit,
    onAdd: (address: String, label: String?) -> Unit,
    onMakeOne: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShaLine(
                stringResource(R.string.shmt_addr_track_mining_address),
                Sha.mono(11f, FontWeight.ExtraBold),
                Sha.ppDim,
                Modifier.weight(1f),
                letterSpacing = 2.sp,
                fraction = 0.6f,
            )
            // The add/done toggle appears only when something is tracked. With an empty list the
            // form below is shown on its own and can't be closed.
            if (list.isNotEmpty()) {
                Text(
                    stringResource(if (isDone) R.string.shmt_mtool_done else R.string.shmt_addr_add),
                    Modifier
                        .clickableNoRipple { Haptics.tap(); onAddClick() }
                        .padding(vertical = 8.dp),
                    Sha.pp,
                    letterSpacing = 1.sp,
                    maxLines = 1,
                    style = Sha.mono(9f, FontWeight.ExtraBold),
                )
            }
        }
        // Chips appear only for two or more addresses; with one, the pinned row alone identifies
        // it.
        if (list.size > 1) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (t in list) {
                    // A chip shows the label in upper case or, with no label, the last 8
                    // characters of the address as they are. Selection is decided by comparing
                    // address strings.
                    Chip(
                        t.label?.uppercase() ?: t.address.takeLast(8),
                        selected = address?.address == t.address,
                    ) { Haptics.tap(); onChipClick(t.address) }
                }
            }
        }
        // The pinned row shows the resolved selection, which may be the first-address fallback
        // rather than the stored selection.
        if (address != null) {
            PinnedRow(address, label, onPinnedCopy, onPinnedRemove)
        }
        // Empty list: the hint plus a form in forEdit mode, which uses the longer call-to-action
        // text. Otherwise the form appears only while isDone, the form-open flag, is true.
        if (list.isEmpty()) {
            Text(
                stringResource(R.string.shmt_mtool_empty_hint),
                Modifier,
                Sha.ppDim,
                style = Sha.mono(9f),
            )
            AddForm(true, onAdd, onMakeOne)
        } else if (isDone) {
            AddForm(false, onAdd, onMakeOne)
        }
    }
}


/**
 * Selectable pill: filled with pp and drawn in bg text when selected, outlined at 45 % alpha with
 * pp text when not. The bg local holds the text color.
 */
@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Picks the text color so it contrasts with the fill chosen on the modifier below.
    val bg = if (selected) Sha.bg else Sha.pp
    Text(
        label,
        Modifier
            .background(if (selected) Sha.pp else Color.Transparent, Sha.shape)
            .border(1.dp, Sha.pp.copy(alpha = if (selected) 1f else 0.45f), Sha.shape)
            .clickableNoRipple { onClick() }
            .padding(horizontal = 10.dp, vertical = 7.dp),
        bg,
        letterSpacing = 1.sp,
        maxLines = 1,
        style = Sha.mono(9f, FontWeight.ExtraBold),
    )
}

// The pinned address row: the address label, a copy action and a remove action.
@Composable
private fun PinnedRow(
    address: TrackedAddress,
    copiedAddress: String?,
    onCopyAddress: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    val pp = Sha.pp
    Column(
        modifier = Modifier.fillMaxWidth().shaCard(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the generic payout-address string when the address has no label, and
            // upper-cases either one.
            ShaLine(
                text = (address.label ?: stringResource(R.string.shmt_mtool_payout_address)).uppercase(),
                style = Sha.mono(9f, FontWeight.ExtraBold),
                color = pp,
                modifier = Modifier.weight(1f),
                letterSpacing = 1.sp,
            )
            // Shows the copied string only while the last-copied value equals this address;
            // otherwise it shows the copy action text.
            Text(
                text = stringResource(if (copiedAddress == address.address) R.string.shmt_mtool_copied else R.string.shmt_addr_copy),
                style = Sha.mono(8f, FontWeight.ExtraBold),
                color = pp,
                letterSpacing = 1.sp,
                modifier = Modifier
                    .clickableNoRipple { onCopyAddress(address.address) }
                    .padding(vertical = 6.dp),
            )
            // The start padding keeps the remove action apart from copy so a tap doesn't land on
            // the wrong one.
            Text(
                text = stringResource(R.string.shmt_addr_remove),
                style = Sha.mono(8f, FontWeight.ExtraBold),
                color = Sha.danger,
                letterSpacing = 1.sp,
                modifier = Modifier
                    .clickableNoRipple { onRemove(address.address) }
                    .padding(start = 12.dp, top = 6.dp, bottom = 6.dp),
            )
        }
        // The address is shown in AddressCheck's grouped form for reading; the copy action above
        // still sends the plain address string.
        Text(
            text = AddressCheck.grouped(address.address),
            color = Sha.fg,
            style = Sha.mono(10f, FontWeight.ExtraBold),
        )
    }
}

/** Form for tracking an address, with quick-pick chips for the saved vanity wallets. */
@Composable
private fun AddForm(forEdit: Boolean, onSubmit: (String, String?) -> Unit, onMakeOne: () -> Unit) {
    val pp = Sha.pp
    // The saved wallets drive the quick-pick chips; the list is collected, so chips update when
    // wallets are added or removed.
    val wallets by WalletStore.wallets.collectAsState()
    // Field contents are plain remembered state with no key. Closing the form removes it from
    // composition and discards anything typed.
    var address by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    // Validity is recomputed from the current text on every recomposition, and it drives the
    // border, the check line and whether submit works.
    val valid = AddressCheck.isValid(address)
    Column(
        Modifier.fillMaxWidth().shaCard(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With saved wallets, chips are offered and a custom address is still allowed. Without
        // any, a link to make one appears instead.
        if (wallets.isNotEmpty()) {
            Text(
                stringResource(R.string.shmt_addr_your_vanity_addresses),
                style = Sha.mono(8f, FontWeight.ExtraBold),
                color = Sha.faint,
                letterSpacing = 1.sp,
            )
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip counts as selected when the field holds exactly its address. Tapping it
                // overwrites both the address and the label fields.
                for (w in wallets) Chip(w.label.uppercase(), address == w.address) {
                    Haptics.tap()
                    address = w.address
                    label = w.label
                }
            }
            // Separates the chips from the free-text field below.
            Text(
                stringResource(R.string.shmt_addr_or_custom_address),
                style = Sha.mono(8f),
                color = Sha.faint,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // No wallet address of one's own yet: offer to make one.
            Text(
                stringResource(R.string.shmt_addr_make_one),
                style = Sha.mono(8f, FontWeight.ExtraBold),
                color = pp,
                letterSpacing = 1.sp,
                modifier = Modifier.clickableNoRipple { Haptics.tap(); onMakeOne() }.padding(vertical = 4.dp),
            )
        }
        // A valid address tints the border with Sha.ok at half alpha; otherwise the border uses
        // the neutral line color.
        Field(address, { address = it }, stringResource(R.string.shmt_addr_address_placeholder), if (valid) Sha.ok.copy(alpha = .5f) else Sha.line)
        // Chain-aware hint: a chain that refuses this address for scanning
        // takes precedence over any format problem of the address itself.
        val hint = if (ChainTags.refusedForScan(address))
            stringResource(R.string.chain_refuse_scan)
        else AddressCheck.problem(address)
        // An error hint takes precedence over the check line, and the check line shows only when
        // there is no hint and the address is valid. The submit button below looks at valid alone.
        if (hint != null) {
            Text(
                hint,
                style = Sha.mono(7f),
                color = Sha.danger
            )
        } else if (valid) {
            Text(
                "✓ " + AddressCheck.grouped(address),
                style = Sha.mono(7f),
                color = Sha.ok
            )
        }
        Field(label, { label = it }, stringResource(R.string.shmt_addr_label_placeholder), Sha.line)
        // forEdit is true only for the empty-list form, which gets the longer call-to-action text.
        val addText = stringResource(if (forEdit) R.string.shmt_addr_track_address_cta else R.string.shmt_addr_track)
        Text(
            addText,
            style = Sha.mono(11f, FontWeight.ExtraBold),
            color = if (valid) Sha.bg else Sha.faint,
            letterSpacing = 2.sp,
            textAlign = TextAlign.Center,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .background(if (valid) pp else Color.Transparent, Sha.shape)
                    .border(1.dp, if (valid) pp else Sha.line, Sha.shape)
                    .clickableNoRipple {
                        // Taps on an invalid address are ignored.
                        if (!valid) return@clickableNoRipple
                        Haptics.thock()
                        // The address is normalized before it goes up, and the label is trimmed
                        // with blank mapped to null. For example, "  rig A " becomes "rig A" and "
                        // " becomes null.
                        onSubmit(AddressCheck.normalize(address), label.trim().ifBlank { null })
                        // Both fields are cleared after submit, so a form that stays open is ready
                        // for another entry.
                        address = ""
                        label = ""
                    }
                    .padding(vertical = 13.dp),
        )
    }
}

// Single-line text field with a placeholder shown while the value is empty.
@Composable
private fun Field(value: String, onValueChange: (String) -> Unit, placeholder: String, borderColor: androidx.compose.ui.graphics.Color) {
    val pp = Sha.pp
    BasicTextField(
        value = value, onValueChange = onValueChange,
        singleLine = true,
        textStyle = Sha.mono(11f).copy(color = Sha.fg),
        cursorBrush = SolidColor(pp),
        modifier = Modifier.fillMaxWidth().background(Sha.ink, Sha.shape)
            .border(1.dp, borderColor, Sha.shape)
            .padding(10.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder is drawn before inner so the text field and its cursor draw on
                // top. It disappears as soon as one character is typed.
                if (value.isEmpty()) Text(placeholder, color = Sha.faint, style = Sha.mono(11f))
                inner()
            }
        },
    )
}

/**
 * Section header: the title line takes the remaining width with weight 1f, so the optional
 * trailing content sits at the right end of the row.
 */
@Composable
private fun SectionTitle(title: String, color: androidx.compose.ui.graphics.Color = Sha.ppDim, trailing: (@Composable () -> Unit)? = null) {
    androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
        com.dalvitor.pyblock.ui.sha.ShaLine(
            title, style = Sha.mono(11f, FontWeight.ExtraBold), color = color,
            modifier = Modifier.weight(1f), letterSpacing = 2.sp, fraction = 0.6f,
        )
        trailing?.invoke()
    }
}

/**
 * Full-width shaCard column with 8 dp spacing. WorkersCard, ChartCard, PayoutsCard and ConnectCard
 * use it, so they share one frame style.
 */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().shaCard(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * Estado del / de los worker(s): suma de hashrate, último share y conteo online.
 */
@Composable
private fun MyStatus(workers: List<WorkerInfo>) {
    val pp = Sha.pp
    Column(
        modifier = Modifier.fillMaxWidth().shaCard(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ShaLine(
            stringResource(R.string.shmt_mtool_my_status),
            Sha.mono(11f, FontWeight.ExtraBold),
            Sha.ppDim,
            letterSpacing = 3.sp,
        )

        // The early return skips the figures below. It also keeps maxOf from running on an empty
        // list, where it would throw NoSuchElementException.
        if (workers.isEmpty()) {
            Text(
                stringResource(R.string.shmt_mtool_status_none),
                color = Sha.faint,
                style = Sha.mono(9f),
            )
            return@Column
        }

        // A worker counts as online only when MiningFmt reports the ONLINE state; every other
        // state counts against the ratio.
        val online = workers.count { MiningFmt.state(it) == MiningFmt.State.ONLINE }
        // Each worker's 1-minute and 1-day rate strings are converted by MiningFmt.th, and the
        // results are summed as doubles.
        val sum1m = workers.sumOf { MiningFmt.th(it.hashrate1m) }
        val sum1d = workers.sumOf { MiningFmt.th(it.hashrate1d) }
        // The latest share among all workers; any one recent worker makes the whole address look
        // fresh.
        val lastShare = workers.maxOf { it.lastshare }

        Row(verticalAlignment = Alignment.Top) {
            MiningStat(
                value = MiningFmt.rate(sum1m),
                label = stringResource(R.string.shmt_mtool_hashrate_now),
                color = if (sum1m > 0) pp else Sha.faint,
                modifier = Modifier.weight(1f),
            )
            // Green only when every worker is online. For example, 2/3 shows in warn and 3/3 in
            // ok.
            MiningStat(
                value = "$online/${workers.size}",
                label = stringResource(R.string.shmt_mtool_workers_online),
                color = if (online == workers.size) Sha.ok else Sha.warn,
                modifier = Modifier.weight(1f),
                alignEnd = true,
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            MiningStat(
                value = MiningFmt.rate(sum1d),
                label = stringResource(R.string.shmt_mtool_avg_24h),
                color = Sha.ppDim,
                modifier = Modifier.weight(1f),
            )
            // A lastShare of 0 shows a dash rather than a time since the epoch.
            MiningStat(
                value = if (lastShare > 0) MiningFmt.ago(lastShare) else "—",
                label = stringResource(R.string.shmt_mtool_last_share),
                color = if (System.currentTimeMillis() / 1000 - lastShare < 600) Sha.ok else Sha.danger,
                modifier = Modifier.weight(1f),
                alignEnd = true,
            )
        }
    }
}

/** Tarjeta con la lista de workers y su total opcional. */
@Composable
private fun WorkersCard(bestShare: Int?, workers: List<WorkerInfo>) {
    Card {
        SectionTitle(stringResource(R.string.shmt_wlist_workers_header)) {
            // The count appears in the header only when the first argument is non-null.
            if (bestShare != null) {
                Text(
                    stringResource(R.string.shmt_wlist_total_count, bestShare),
                    color = Sha.faint,
                    style = Sha.mono(8f),
                )
            }
        }
        if (workers.isEmpty()) {
            Text(
                stringResource(R.string.shmt_wlist_no_data),
                color = Sha.faint,
                style = Sha.mono(9f),
            )
        } else {
            // The rejects note is added only under a non-empty list, right after the last row.
            workers.forEach { WorkerRow(it) }
            Text(
                stringResource(R.string.shmt_mtool_rejects_unreported),
                color = Sha.faint,
                style = Sha.mono(7f),
            )
        }
    }
}

// A labelled hashrate figure.
@Composable
private fun Kpi(label: String, value: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = Sha.faint, style = Sha.mono(7.5f))
        // The raw rate string goes through MiningFmt.th and then MiningFmt.rate, the same path
        // MyStatus uses for its sums.
        Text(MiningFmt.rate(MiningFmt.th(value)), color = Sha.fg, style = Sha.mono(8f))
    }
}

// One worker: name, state badge, current hashrate, averages and share details.
@Composable
private fun WorkerRow(w: WorkerInfo) {
    // The name is the text after the first dot, so "acct.rig1" gives "rig1" and "acct.rig.2" gives
    // "rig.2". With no dot the result is empty and the default-worker string is used.
    val name = w.workername.substringAfter('.', "").ifEmpty { stringResource(R.string.shmt_wlist_default_worker) }
    // The state supplies both the dot and badge color and a string resource id for the badge
    // label.
    val st = MiningFmt.state(w)
    val stColor = st.color
    val h1m = MiningFmt.th(w.hashrate1m)

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).background(stColor, CircleShape))
                Spacer(Modifier.width(8.dp))
                // weight(1f, false) lets a long name shrink and ellipsize without forcing the row
                // to fill the width.
                Text(name, modifier = Modifier.weight(1f, false), color = Sha.fg,
                    style = Sha.mono(10f, FontWeight.ExtraBold),
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                Spacer(Modifier.width(8.dp))
                Text(text = stringResource(st.label),
                    modifier = Modifier.background(stColor, Sha.shape).padding(horizontal = 4.dp, vertical = 1.dp),
                    color = Sha.bg, letterSpacing = 0.5.sp, style = Sha.mono(7f, FontWeight.ExtraBold))
                // The flexible spacer pushes the current-rate column to the right edge.
                Spacer(Modifier.weight(1f))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                    Text(MiningFmt.rate(h1m), color = if (h1m > 0) Sha.ok else Sha.faint, style = Sha.mono(10f, FontWeight.ExtraBold))
                    // The share-age text stays faint for online workers and takes the state color
                    // otherwise, so stale workers stand out.
                    Text(stringResource(R.string.shmt_mtool_share_ago, MiningFmt.ago(w.lastshare)),
                        color = if (st == MiningFmt.State.ONLINE) Sha.faint else stColor, style = Sha.mono(7f))
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                // Four equal-weight figures give 5m, 1h, 1d and 7d the same width.
                Kpi("5m", w.hashrate5m, Modifier.weight(1f))
                Kpi("1h", w.hashrate1hr, Modifier.weight(1f))
                Kpi("1d", w.hashrate1d, Modifier.weight(1f))
                Kpi("7d", w.hashrate7d, Modifier.weight(1f))
            }
            // A best share appears only when it exists and is above zero.
            w.bestshare?.takeIf { it > 0 }?.let {
                Text(stringResource(R.string.shmt_mtool_best_share, MiningFmt.diff(it)), color = Sha.faint, style = Sha.mono(7f))
            }
            // No shares and no daily hashrate: the miner is likely using the wrong algorithm.
            if (w.shares == 0.0 && MiningFmt.th(w.hashrate1d) == 0.0) {
                // The check is an exact 0.0 comparison on shares and on the converted 1-day rate;
                // any small nonzero value hides the warning.
                Text(stringResource(R.string.shmt_mtool_wrong_algo), color = Sha.danger, style = Sha.mono(7f))
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.line))
    }
}

/**
 * Hashrate history card. The header lists the four ranges, each labelled with its lock state for
 * the current tier, and a fixed-height chart sits below.
 */
@Composable
private fun ChartCard(
    chart: List<HashratePoint>,
    range: HistoryRange,
    loadingChart: Boolean,
    onRangeTap: (HistoryRange, Boolean) -> Unit,
) {
    Card {
        val pp = Sha.pp
        // The tier is read on each composition and decides which ranges are locked through
        // TierRules.chartLocked.
        val tier = EntitlementsStore.tier
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShaLine(stringResource(R.string.shmt_addr_hashrate_history), Sha.mono(11f, FontWeight.ExtraBold), Sha.ppDim,
                letterSpacing = 2.sp, fraction = 0.6f, modifier = Modifier.weight(1f))
            // The spinner sits next to the range buttons; the old chart stays drawn until new
            // points arrive.
            if (loadingChart) {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    strokeWidth = 1.5.dp, color = pp)
            }
            // Ranges the tier can't see read e.g. `1D·PRO`; a tap reports
            // the range together with its lock state.
            listOf(
                HistoryRange.H1, HistoryRange.D1, HistoryRange.D7, HistoryRange.D30,
            ).forEach { r ->
                val locked = TierRules.chartLocked(r, tier)
                // A locked range gets the ·PRO suffix, so "1d" reads "1D·PRO".
                Text(
                    if (locked) r.label.uppercase() + "·PRO" else r.label.uppercase(),
                    style = Sha.mono(8f, FontWeight.ExtraBold), letterSpacing = 1.sp,
                    maxLines = 1,
                    color = when {
                        // The current range is highlighted first, even if it is also locked;
                        // locked ranges come next, then plain faint.
                        range == r -> pp
                        locked -> Sha.ppDim
                        else -> Sha.faint
                    },
                    modifier = Modifier.clickableNoRipple { onRangeTap(r, locked) }.padding(horizontal = 5.dp, vertical = 8.dp))
            }
        }
        // The chart has a fixed 180 dp height, so switching ranges doesn't shift the cards below.
        HashrateChart(chart, pp, Modifier.fillMaxWidth().height(180.dp))
    }
}

// Card listing the address's payouts: their total, its fiat estimate and the coins themselves.
@Composable
private fun PayoutsCard(
    utxos: List<Utxo>?,
    loading: Boolean,
    onSelect: (txid: String) -> Unit,
) {
    Card {
        val p = Sha.pp
        // The chain tip height is collected so confirmation counts in each CoinRow update as new
        // blocks arrive.
        val tip by ShaChainInfo.tip.collectAsState()
        SectionTitle(stringResource(R.string.shmt_mtool_payouts)) {
            if (utxos != null) {
                // Sums the payout values with locale-grouped digits; for example 1234567 reads
                // "1,234,567 sats" in an English locale.
                Text("%,d sats".format(utxos.sumOf { it.value }), style = Sha.mono(11f, FontWeight.ExtraBold), color = p, maxLines = 1)
            }
        }

        // Approximate fiat value of the total, shown only when a price is known.
        if (utxos != null) {
            val tot = utxos.sumOf { it.value }
            // The fiat line is skipped for a zero total and whenever BtcPrice.fiatLabel returns
            // null.
            if (tot > 0) {
                BtcPrice.fiatLabel(tot)?.let { fiat ->
                    Text("$fiat ${BtcPrice.currency.value}", style = Sha.mono(8f), color = Sha.faint)
                }
            }
        }

        when {
            // A non-null list, even an empty one, means payouts are known. Null shows busy while
            // loading is true and the reading text otherwise.
            utxos != null -> {
                if (utxos.isEmpty()) {
                    Text(stringResource(R.string.shmt_mtool_payouts_none),
                        style = Sha.mono(9f), color = Sha.faint)
                } else {
                    // Sorting largest-first means the cap below keeps the biggest payouts rather
                    // than whichever came first.
                    val sorted = utxos.sortedByDescending { it.value }
                    // Only the largest payouts are listed; the rest are counted below.
                    val cap = 50
                    sorted.take(cap).forEach { u ->
                        // Reuses the shared CoinRow.
                        CoinRow(u, tip, onSelect)
                    }
                    // For example, 73 payouts show 50 rows and a "23 more" line; at 50 or fewer no
                    // line appears.
                    if (sorted.size > cap) {
                        Text(stringResource(R.string.shmt_mtool_payouts_more, sorted.size - cap),
                            style = Sha.mono(7f), color = Sha.faint)
                    }
                }
            }
            else ->
                Text(stringResource(
                    if (loading) R.string.shmt_mtool_payouts_busy else R.string.shmt_mtool_reading),
                    style = Sha.mono(9f), color = Sha.faint)
        }
        // The note is always shown, whatever the payout state.
        Text(stringResource(R.string.shmt_mtool_payouts_note), style = Sha.mono(7f), color = Sha.faint)
    }
}

/** A single UTXO row: block height, coinbase maturity badge, value and confirmation count. */
@Composable
private fun CoinRow(
    utxo: Utxo,
    tipHeight: Int?,
    onTxidClick: (String) -> Unit,
) {
    // Worked confirmations: tip 840000 and height 839990 give 11. A tip behind the coin's height
    // gives a negative count, which is clamped to 0. Height 0 or below, or no tip, gives null and
    // the unknown text.
    val pp = Sha.pp

    // Confirmations are unknown without a tip height or a mined parent; negatives are coerced to 0.
    val confirmations = if (tipHeight == null || utxo.height <= 0) null
        else (tipHeight - utxo.height + 1).coerceAtLeast(0)
    // Leading #height label; null while the parent tx is still in mempool.
    val heightBadge: String? = if (utxo.height > 0) "#${utxo.height}" else null

    val rowOnClick = remember(utxo, onTxidClick) {
        {
            // An empty txid makes the tap do nothing instead of opening a lookup with no id.
            if (utxo.txid.isNotEmpty()) onTxidClick(utxo.txid)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickableNoRipple(onClick = rowOnClick),
    ) {
        Row(
            modifier = Modifier.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Rows whose parent tx is still in mempool show "—" instead of a height.
            Text(
                text = heightBadge ?: "—",
                style = Sha.mono(9f, FontWeight.ExtraBold),
                color = Sha.fg,
            )

            // Coinbase badge: a coinbase output can't be spent until it has
            // 100 confirmations. While maturing, show the remaining count on
            // the warn color; once mature, show MINED on the ok color.
            if (utxo.coinbase) {
                // Unknown confirmations count as 100 remaining.
                val remainingForMaturity = if (confirmations == null) 100
                    else (100 - confirmations).coerceAtLeast(0)
                Spacer(Modifier.width(8.dp))
                // For example, 11 confirmations leave 89 and show the maturing text with 89; 100
                // or more leave 0 and show MINED. Unknown confirmations count as the full 100.
                val coinbaseText = if (remainingForMaturity > 0)
                    stringResource(R.string.shmt_mtool_mined_maturing, remainingForMaturity)
                else
                    stringResource(R.string.shmt_mtool_mined)
                val coinbaseBg = if (remainingForMaturity > 0) Sha.warn else Sha.ok
                Text(
                    coinbaseText,
                    color = Sha.bg,
                    style = Sha.mono(7f, FontWeight.ExtraBold),
                    letterSpacing = 0.5.sp,
                    modifier = Modifier
                        .background(coinbaseBg, Sha.shape)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                )
            }

            Spacer(Modifier.weight(1f))

            // Value and confirmation count, right-aligned.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                // "+" prefix marks the value as incoming.
                Text(
                    "+${"%,d".format(utxo.value)} sats",
                    color = pp,
                    style = Sha.mono(9f, FontWeight.ExtraBold),
                    maxLines = 1,
                )
                // Shows the confirmation count when it can be computed, and the unknown string
                // otherwise.
                Text(
                    text = confirmations?.let { stringResource(R.string.shmt_mtool_confirmations, it) } ?: stringResource(R.string.shmt_mtool_conf_unknown),
                    color = Sha.faint,
                    style = Sha.mono(7f),
                )
            }
        }

        // Bottom divider
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Sha.line))
    }
}

// ── Helpers ────────────────────────────────────────────────────

/**
 * Convert a BTC-string amount to sats Long, or null if it doesn't parse.
 */
private fun satsFrom(btc: String?): Long? {
    // A null or unparseable string returns null, which callers show as a dash. For example,
    // "0.00012345" × 100,000,000 rounds to 12345 sats.
    val rate = btc?.toDoubleOrNull() ?: return null
    // Round rather than truncate so amounts like 0.29 don't lose a sat to floating-point error.
    return Math.round(rate * 100_000_000.0)
}

/**
 * OCEAN earnings: unpaid, lifetime and estimated daily amounts in sats, plus a blocks-found line
 * when the count is present.
 */
@Composable
private fun EarningsCard(d: OceanData) {
    Column(
        modifier = Modifier.fillMaxWidth().shaCard(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ShaLine(
            stringResource(R.string.shmt_addr_earnings_datum_ocean),
            style = Sha.mono(11f, FontWeight.ExtraBold),
            color = Sha.ppDim,
            letterSpacing = 2.sp,
            fraction = 0.6f,
        )
        // Each figure is weighted so the three share the row equally.
        Row(verticalAlignment = Alignment.Top) {
            // Each BTC string goes through satsFrom, so an unparseable or missing amount shows as
            // a dash instead of failing.
            Earning(stringResource(R.string.shmt_addr_stat_unpaid), satsFrom(d.unpaid.unpaid), Modifier.weight(1f))
            Earning(stringResource(R.string.shmt_addr_stat_lifetime), satsFrom(d.lifetime.lifetime), Modifier.weight(1f))
            Earning(stringResource(R.string.shmt_addr_stat_est_day), satsFrom(d.lifetime.estPerDay), Modifier.weight(1f))
        }
        // The blocks line is omitted when the count is null.
        d.unpaid.blocksFound?.let { n ->
            Text(
                stringResource(R.string.shmt_addr_across_ocean_blocks, n.toString()),
                color = Sha.faint,
                style = Sha.mono(8f),
            )
        }
    }
}

/**
 * One figure in sats over an upper-cased label, with a fiat line below when both the amount and a
 * price label exist.
 */
@Composable
private fun Earning(label: String, sats: Long?, modifier: Modifier) {
    val pp = Sha.pp
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // Thousands-grouped sats, or a dash when the amount is unknown.
        ShaLine(
            sats?.let { "%,d".format(it) } ?: "—",
            style = Sha.mono(12f, FontWeight.ExtraBold),
            color = if (sats == null) Sha.faint else pp,
            fraction = 0.6f,
        )
        Text(
            label.uppercase(),
            color = Sha.ppDim,
            letterSpacing = 1.sp,
            style = Sha.mono(7f),
            maxLines = 1,
        )
        // Both steps can yield null, and then no fiat line is drawn.
        sats?.let { BtcPrice.fiatLabel(it) }?.let {
            Text(it, color = Sha.faint, style = Sha.mono(7f))
        }
    }
}

// Card with the address's OCEAN mining figures and a stratum row for switching to the DATUM pool.
@Composable
private fun OceanFallback(data: OceanData, address: String?, onSelect: (String) -> Unit) {
    val dim = Sha.pp
    Column(
        Modifier.fillMaxWidth().shaCard().border(1.dp, Sha.warn.copy(alpha = 0.45f), Sha.shape),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShaLine(
                stringResource(R.string.shmt_addr_mining_on_ocean),
                Sha.mono(11f, FontWeight.ExtraBold),
                Sha.warn,
                Modifier.weight(1f),
                letterSpacing = 2.sp,
            )
            // Active and total worker counts are passed as strings into the formatted resource.
            Text(
                stringResource(R.string.shmt_addr_workers_active, data.workers.active.toString(), data.workers.count.toString()),
                style = Sha.mono(8f),
                color = Sha.ppDim,
            )
        }
        Text(
            stringResource(R.string.shmt_addr_mining_on_ocean_hint),
            style = Sha.mono(8f),
            color = Sha.ppDim,
        )

        Row {
            // The current rate uses one decimal and the 24 h average none; 123.456 reads "123.5
            // GH/s" and "123 GH/s".
            MiningStat("%.1f GH/s".format(data.hashrate.current), stringResource(R.string.shmt_addr_stat_now), Sha.fg, modifier = Modifier.weight(1f), valueSize = 14f)
            MiningStat("%.0f GH/s".format(data.hashrate.avg24h), stringResource(R.string.shmt_addr_stat_24h_avg), Sha.ppDim, modifier = Modifier.weight(1f), valueSize = 14f)
            MiningStat(data.workers.count.toString(), stringResource(R.string.shmt_addr_stat_workers), Sha.fg, alignEnd = true, modifier = Modifier.weight(1f), valueSize = 14f)
        }
        Row {
            // Unlike EarningsCard, these show the raw BTC strings with a suffix rather than
            // converting them to sats.
            MiningStat(data.unpaid.unpaid?.let { "$it BTC" } ?: "—", stringResource(R.string.shmt_addr_stat_unpaid), dim, modifier = Modifier.weight(1f), valueSize = 12f)
            MiningStat(data.lifetime.lifetime?.let { "$it BTC" } ?: "—", stringResource(R.string.shmt_addr_stat_lifetime), dim, alignEnd = true, modifier = Modifier.weight(1f), valueSize = 12f)
        }

        // With no DATUM endpoint the value is null, so the row shows a dash and a tap copies
        // nothing.
        StratumRow(
            label = stringResource(R.string.shmt_addr_switch),
            value = Stratum.Pool.DATUM.endpoint?.let { Stratum.hostPortURL(it) },
            color = PyPool.datum,
            copied = address,
            onCopy = onSelect,
        )
    }
}

// Notice card shown when the address has no active workers.
@Composable
private fun NotMiningHere() {
    // Shown only when there are no workers and no OCEAN data; the danger-tinted border sets it
    // apart from the regular cards.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .fillMaxWidth()
            .shaCard()
            .border(1.dp, Sha.danger.copy(alpha = 0.45f), Sha.shape),
    ) {
        ShaLine(
            stringResource(R.string.shmt_addr_not_mining_here),
            Sha.mono(11f, FontWeight.ExtraBold),
            Sha.danger,
            letterSpacing = 2.sp,
        )
        Text(
            stringResource(R.string.shmt_addr_no_workers_hint),
            style = Sha.mono(8f),
            color = Sha.ppDim,
        )
        Text(
            stringResource(R.string.shmt_mtool_connect_below),
            style = Sha.mono(7f),
            color = Sha.faint,
        )
    }
}

// Card listing the orders sent to this address.
@Composable
private fun OrdersCard(orders: List<AddressOrder>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier
            .fillMaxWidth()
            .shaCard(),
    ) {
        ShaLine(
            stringResource(R.string.shmt_addr_orders_to_this_address),
            Sha.mono(11f, FontWeight.ExtraBold),
            Sha.ppDim,
            letterSpacing = 2.sp,
            fraction = 0.6f,
        )
        // Rows appear in the order the list arrives; nothing is sorted here.
        orders.forEach { order -> OrderRow(order) }
    }
}

@Composable
private fun OrderRow(order: AddressOrder) {
    val pp = Sha.pp
    // Any status not listed, including one with different casing, falls back to ppDim.
    val statusColor = when (order.status) {
        "pending_payment" -> Sha.warn
        "paid", "submitted", "active" -> pp
        "expired", "failed" -> Sha.danger
        "settled" -> Sha.ok
        else -> Sha.ppDim
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(vertical = 6.dp),
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The pool name is looked up from the order's port.
                    Text(
                        text = poolNameForPort(order.port),
                        color = Sha.fg,
                        maxLines = 1,
                        style = Sha.mono(9f, FontWeight.ExtraBold),
                    )
                    Spacer(Modifier.width(6.dp))
                    // Order ID prefix only (8 chars)
                    Text(
                        text = "#" + order.id.take(8),
                        color = Sha.faint,
                        style = Sha.mono(7f),
                    )
                }
                // For example, totalSats 250000 and hashratePhs 2.0 read "250,000 sats · 2.0
                // PH/s".
                Text(
                    text = "%,d sats · %.1f PH/s".format(order.totalSats, order.hashratePhs),
                    color = Sha.ppDim,
                    style = Sha.mono(8f),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                Text(
                    text = order.status.uppercase(),
                    color = Sha.bg,
                    modifier = Modifier
                        .background(statusColor, Sha.shape)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    letterSpacing = 0.5.sp,
                    style = Sha.mono(7f, FontWeight.ExtraBold),
                )
                // The percentage is shown only for a positive amount, so the division below never
                // uses zero.
                if (order.amountSats > 0) {
                    // min caps the ratio at 100 %, and toInt truncates. For example, 30000 of
                    // 120000 shows 25 %, 0.999 shows 99 %, and 150000 of 120000 shows 100 %.
                    val pct = kotlin.math.min(1.0, order.consumedSat.toDouble() / order.amountSats)
                    Text(
                        text = "${(pct * 100).toInt()}%",
                        color = pp,
                        style = Sha.mono(8f, FontWeight.ExtraBold),
                    )
                }
            }
        }
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Sha.line))
    }
}

/**
 * Connection details: one stratum row per pool, then username and password rows, all copied
 * through onCopy and compared against lastCopied.
 */
@Composable
private fun ConnectCard(address: TrackedAddress?, lastCopied: String?, onCopy: (String) -> Unit) {
    Card {
        ShaLine(stringResource(R.string.shmt_mtool_connect), Sha.mono(11f, FontWeight.ExtraBold), Sha.ppDim, letterSpacing = 2.sp)

        PoolDirectory.pools
        // Each pool row shows its combined URL, or a dash with no copy action when the pool has no
        // endpoint.
        StratumRow("WAVICLES", Stratum.Pool.WAVICLES.endpoint?.let(::combinedUrl), PyPool.wavicles, lastCopied, onCopy)
        StratumRow("CHIRP", Stratum.Pool.CHIRP.endpoint?.let(::combinedUrl), PyPool.chirp, lastCopied, onCopy)
        StratumRow("SV2", Stratum.Pool.SV2.endpoint?.let(::combinedUrl), PyPool.sv2, lastCopied, onCopy)
        StratumRow("CAROUSEL", Stratum.Pool.CAROUSEL.endpoint?.let(::combinedUrl), PyPool.carousel, lastCopied, onCopy)
        StratumRow(
            stringResource(R.string.shmt_buy_pool_datum_legacy),
            Stratum.Pool.DATUM.endpoint?.let(::combinedUrl),
            PyPool.datum,
            lastCopied,
            onCopy,
        )

        // Only a valid address becomes the username. Otherwise the placeholder string shows and
        // the row can't be copied.
        val validAddress = address?.address?.takeIf { AddressCheck.isValid(it) }
        Kv(
            stringResource(R.string.shmt_mtool_username),
            validAddress ?: stringResource(R.string.shmt_mtool_username_placeholder),
            validAddress != null,
            lastCopied,
            onCopy,
        )
        // The password row always copies the literal "x".
        Kv(
            stringResource(R.string.shmt_mtool_password),
            "x",
            true,
            lastCopied,
            onCopy,
        )
        Text(stringResource(R.string.shmt_addr_password_hint), style = Sha.mono(7f), color = Sha.faint)
        // Drawn in warn color so it stands out from the hint above.
        Text(stringResource(R.string.shmt_mtool_sha_only), style = Sha.mono(7f), color = Sha.warn)
    }
}

// SV2 endpoints that carry an authority key get the full stratum2 URL including the key.
private fun combinedUrl(e: PoolEndpoint): String =
    if (e.kind == "sv2" && !e.authorityPubkey.isNullOrEmpty())
        "stratum2+tcp://${e.host}:${e.port}/${e.authorityPubkey}"
    else
        Stratum.hostPortURL(e)

/**
 * Labelled pool URL row. Tapping anywhere copies the value when there is one, and the value is
 * replaced by the copied text while it matches the last copy.
 */
@Composable
private fun StratumRow(label: String, value: String?, color: Color, copied: String?, onCopy: (String) -> Unit) {
    val pp = Sha.pp
    // A null value leaves the row tappable, but a tap does nothing.
    val modifier = Modifier
        .fillMaxWidth()
        .clickableNoRipple { if (value != null) onCopy(value) }
    Column(modifier = modifier) {
        Row(
            Modifier
                .heightIn(min = 36.dp)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ShaLine(label, Sha.mono(9f, FontWeight.ExtraBold), color, letterSpacing = 1.sp, fraction = 0.6f, modifier = Modifier.width(92.dp))
            Spacer(Modifier.width(8.dp))
            // The null check runs first, so a missing endpoint always shows the dash; only a real
            // value can match copied and show the copied text.
            val status = when (value) {
                null -> "\u2014"
                copied -> stringResource(R.string.shmt_mtool_copied)
                else -> value
            }
            Text(
                text = status,
                modifier = Modifier.weight(1f),
                style = Sha.mono(8f, FontWeight.ExtraBold),
                color = if (value == null) Sha.faint else Sha.fg,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The copy glyph appears only when there is something to copy.
            if (value != null) {
                Spacer(Modifier.width(4.dp))
                Text("⧉", style = Sha.mono(11f), color = pp)
            }
        }
        // The one-pixel divider separates consecutive stratum rows.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.line))
    }
}
