package com.dalvitor.pyblock.ui.screens.mining

import com.dalvitor.pyblock.ui.screens.orders.OrdersViewModel

/** Refreshes the orders state from the Mining header. */
internal fun refreshOrders(ordersVm: OrdersViewModel) {
    // Touches only the orders model; refreshTick is not bumped.
    ordersVm.load()
}
