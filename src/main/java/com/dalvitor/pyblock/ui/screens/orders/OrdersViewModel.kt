package com.dalvitor.pyblock.ui.screens.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvitor.pyblock.data.model.AddressOrder
import com.dalvitor.pyblock.data.net.OrdersRepo
import com.dalvitor.pyblock.data.store.AddressStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The orders screen's state: [loading] only until the first answer, whether any mining address
 * is tracked ([hasAddresses]) and the device's orders.
 */
data class OrdersUiState(
    val loading: Boolean = true,
    val hasAddresses: Boolean = false,
    val orders: List<AddressOrder> = emptyList(),
)

/** This device's hashrate orders, fetched signed from the orders host. */
class OrdersViewModel : ViewModel() {
    private val _state = MutableStateFlow(OrdersUiState())
    val state: StateFlow<OrdersUiState> = _state.asStateFlow()
    private var job: Job? = null

    init {
        viewModelScope.launch {
            AddressStore.addresses.collect { list -> _state.update { it.copy(hasAddresses = list.isNotEmpty()) } }
        }
        load()
    }

    /** Fetches the orders again; a failed answer keeps the orders already shown. */
    fun load() {
        if (job?.isActive == true) return
        job = viewModelScope.launch {
            val r = OrdersRepo.ordersByDevice()
            _state.update { it.copy(loading = false, orders = if (r.ok) r.orders else it.orders) }
        }
    }
}
