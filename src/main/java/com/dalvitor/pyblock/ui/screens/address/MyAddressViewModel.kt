package com.dalvitor.pyblock.ui.screens.address

import com.dalvitor.pyblock.data.model.AddressOrder
import com.dalvitor.pyblock.data.model.AddressWorkers
import com.dalvitor.pyblock.data.model.HashratePoint
import com.dalvitor.pyblock.data.model.OceanData
import com.dalvitor.pyblock.data.model.TrackedAddress
import com.dalvitor.pyblock.data.model.Utxo
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalvitor.pyblock.data.model.HistoryRange
import com.dalvitor.pyblock.data.net.ApiClient
import com.dalvitor.pyblock.data.net.ConfirmedUtxos
import com.dalvitor.pyblock.data.store.AddressStore
import com.dalvitor.pyblock.ui.screens.mining.ShaChainInfo

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The address screen's state: the tracked [addresses] and the [selected] one, its workers, OCEAN
 * figures, orders and hashrate [chart] over [chartRange], and its confirmed [payouts] (null until
 * read). [ready] is set once the selected address's data has loaded; [loading] while a load runs.
 */
data class AddressUiState(
    val addresses: List<TrackedAddress> = emptyList(),
    val selected: String? = null,
    val workers: AddressWorkers? = null,
    val ocean: OceanData? = null,
    val orders: List<AddressOrder> = emptyList(),
    val chart: List<HashratePoint> = emptyList(),
    val chartRange: HistoryRange = HistoryRange.D1,
    val chartLoading: Boolean = false,
    val loading: Boolean = false,
    val ready: Boolean = false,
    val payouts: List<Utxo>? = null,
    val payoutsLoaded: Boolean = false,
)

/**
 * Supplies the own-address overview: the selected address's worker stats,
 * Ocean data, orders and confirmed payouts, plus its hashrate chart
 * over a configurable range.
 */
class MyAddressViewModel : ViewModel() {

    private val _state = MutableStateFlow(AddressUiState())
    val state: StateFlow<AddressUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            AddressStore.addresses.collect { list ->
                // keep the selection sticky (restore it if still present)
                val current = _state.value.selected
                // Keep the current selection if it is still in the list; otherwise fall back to
                // the first address, or null when the list is empty.
                val sel = if (current != null && list.any { it.address == current }) {
                    current
                } else {
                    list.firstOrNull()?.address
                }

                _state.update { it.copy(addresses = list, selected = sel) }
                if (sel == null) {
                    // empty wallet -> show the unconfigured empty state, drop any stale data
                    _state.update { it.copy(workers = null, ocean = null, orders = emptyList(), chart = emptyList()) }
                } else if (sel != current) {
                    // Reload only when the selection actually changed, so list edits that keep it
                    // do not refetch.
                    _state.update {
                        it.copy(
                            workers = null, ocean = null, orders = emptyList(), chart = emptyList(),
                            payouts = null, payoutsLoaded = false,
                            ready = false,
                        )
                    }
                    load(sel)
                }
            }
        }
    }

    /** Switch which address the overview shows and reload its data. */
    fun select(addr: String) {
        // Re-selecting the shown address is a no-op and does not reload.
        if (addr == _state.value.selected) return
        // Clear the old address's data first so it never appears under the new selection until the
        // load answers.
        _state.update {
            it.copy(
                selected = addr,
                workers = null, ocean = null, orders = emptyList(), chart = emptyList(),
                payouts = null, payoutsLoaded = false,
                ready = false,
            )
        }
        load(addr)
    }

    fun add(address: String, label: String?) {
        AddressStore.add(address, label)
    }

    fun remove(address: String) {
        AddressStore.remove(address)
    }

    fun refresh() {
        val addr = _state.value.selected ?: return
        load(addr)
    }

    /** Change the hashrate-chart range and reload just the chart. */
    fun setRange(range: HistoryRange) {
        _state.update { it.copy(chartRange = range) }
        _state.value.selected?.let { loadChart(it, range) }
    }

    private fun loadChart(addr: String, range: HistoryRange) {
        _state.update { it.copy(chartLoading = true) }
        viewModelScope.launch {
            val hist = runCatching { ApiClient.api.minerHistory(addr, range.serverRange) }
            // Timestamps are compared in seconds. For example, a window of 86400 keeps only points
            // from the last day.
            val cutoff = System.currentTimeMillis() / 1000 - range.windowSeconds
            _state.update {
                // If the address changed while this request was in flight, drop the result but still
                // clear the spinner; if the range changed, the newer load owns the spinner.
                if (it.selected != addr) return@update it.copy(chartLoading = false) // stale response
                if (it.chartRange != range) return@update it
                it.copy(
                    chartLoading = false,
                    chart = if (hist.isSuccess) hist.getOrNull()!!.filter { p -> p.timestamp >= cutoff } else it.chart,
                )
            }
        }
    }

    private fun load(addr: String) {
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            // Independent endpoints -> fire them in parallel to save round-trips.
            coroutineScope {
                val workersDeferred = async { runCatching { ApiClient.api.allWorkers() } }
                val oceanDeferred = async { runCatching { ApiClient.api.ocean(addr) } }
                val ordersDeferred = async { runCatching { ApiClient.api.ordersByAddress(addr).orders } }
                // Capture the range once so the request and the cutoff filter use the same window.
                val range = _state.value.chartRange
                val histDeferred = async { runCatching { ApiClient.api.minerHistory(addr, range.serverRange) } }
                // Confirmed incoming payouts, fetched alongside the other endpoints.
                val payoutsDeferred = async { ConfirmedUtxos.fetch(listOf(addr)) }

                // Await every result before one state update so the panes change together.
                val workers = workersDeferred.await()
                val ocean = oceanDeferred.await()
                val orders = ordersDeferred.await()
                val hist = histDeferred.await()
                val cutoff = System.currentTimeMillis() / 1000 - range.windowSeconds

                _state.update {
                    // The selection changed during the fetch, so this result belongs to another
                    // address.
                    if (it.selected != addr) {
                        return@update it // a different address is selected now -> stale, drop
                    }
                    it.copy(
                        loading = false,
                        workers = if (workers.isSuccess) workers.getOrNull()!![addr] else it.workers,
                        ocean = if (ocean.isSuccess) ocean.getOrNull()?.takeIf { o -> o.hasData } else it.ocean,
                        orders = orders.getOrDefault(it.orders),
                        chart = if (hist.isSuccess && it.chartRange == range) hist.getOrNull()!!.filter { p -> p.timestamp >= cutoff } else it.chart,
                        ready = true,
                    )
                }

                // Resolve the incoming-payouts pane once the payouts fetch answers.
                val batch = payoutsDeferred.await()
                // Payouts are awaited after the main update, so the other panes do not wait on
                // them. A failed batch keeps the old payouts but still counts as loaded.
                _state.update {
                    if (it.selected != addr) return@update it
                    it.copy(
                        payouts = if (batch.failed) it.payouts else (batch.byAddress[addr] ?: emptyList()),
                        payoutsLoaded = true,
                    )
                }

                // Refresh the chain info alongside the address data.
                ShaChainInfo.load()
            }
        }
    }
}
