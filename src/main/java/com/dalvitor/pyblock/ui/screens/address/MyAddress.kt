package com.dalvitor.pyblock.ui.screens.address

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.HistoryRange
import com.dalvitor.pyblock.data.model.TrackedAddress
import com.dalvitor.pyblock.data.model.WorkerInfo
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.screens.pro.PaywallBus
import com.dalvitor.pyblock.ui.screens.pro.PaywallContext
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaPageHeader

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
    state1: MutableState<String>,
    state2: State<AddressUiState>
) {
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
        val expanded = isExpanded(state)
        val input = addressInput(state1)
        // Reads the state again at click time rather than the captured `expanded`, so repeated
        // taps toggle correctly.
        val onToggle: () -> Unit = { setExpanded(state, !isExpanded(state)) }
        val onSelect: (String) -> Unit = { model.select(it) }
        val onRemove: (String) -> Unit = {
            Haptics.warning()
            model.remove(it)
        }
        // Collapses the expanded state after adding and then refreshes, so the new address's data
        // is requested.
        val onAdd: (String, String) -> Unit = { first, second ->
            model.add(first, second)
            setExpanded(state, false)
            model.refresh()
        }
        AddressSection(list, address, expanded, input, onToggle, onSelect, onAction, onRemove, onAdd)
        if (address != null) {
            // Only the first load shows the reading placeholder; once data has loaded, a later
            // refresh keeps the previous cards on screen.
            if (addressState(state2).loading && !addressState(state2).loaded) {
                val reading = stringResource(R.string.shmt_mtool_reading)
                val style = Sha.mono(10.0f)
                Text(text = reading, color = Sha.pp, style = style)
            } else {
                MyStatus(list1)
                val workers = addressState(state2).workers
                // Passes null when the workers response is absent; the card still receives the
                // flat worker list.
                WorkersCard(workers?.workers, list1)
                val chart = addressState(state2).chart
                val chartRange = addressState(state2).chartRange
                val chartLoading = addressState(state2).chartLoading
                // A gated range opens the paywall instead of switching the chart.
                val onRange: (HistoryRange, Boolean) -> Unit = { r, z1 ->
                    Haptics.tap()
                    if (z1) {
                        PaywallBus.present(PaywallContext.gate(TierGate.LONG_CHARTS))
                    } else {
                        model.setRange(r)
                    }
                }
                ChartCard(chart, chartRange, chartLoading, onRange)
                PayoutsCard(addressState(state2).payouts, addressState(state2).payoutsAsked, onAction)
                val ocean = addressState(state2).ocean
                if (ocean != null) {
                    EarningsCard(ocean)
                }
                val ocean1 = addressState(state2).ocean
                // With no workers, ocean data selects the fallback card and its absence selects
                // the not-mining notice. When ocean is non-null, the earnings card above also
                // appears alongside the fallback.
                if (list1.isEmpty() && ocean1 != null) {
                    OceanFallback(ocean1, addressInput(state1), onAction)
                } else if (list1.isEmpty()) {
                    NotMiningHere()
                }
                // The orders card is omitted entirely when there are no orders.
                if (!addressState(state2).orders.isEmpty()) {
                    OrdersCard(addressState(state2).orders)
                }
            }
        }
        // Shown whether or not an address is active, since `address` may be null here.
        ConnectCard(address, addressInput(state1), onAction)
        Spacer(Modifier.height(30.dp))
    }
}
