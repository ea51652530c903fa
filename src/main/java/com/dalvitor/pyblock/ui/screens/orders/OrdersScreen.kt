/*
 * Renders the list of address orders held in OrdersViewModel's state flow, drawn over a starfield
 * background. The screen collects that state and shows exactly one body: a spinner while loading,
 * an arcade-style empty prompt when there are no addresses or no orders, or one framed row per
 * order. Each row takes its frame and label color from the order's status string. Active orders
 * that are not stalled, and submitted orders, also get a caption built from durationH.
 */
package com.dalvitor.pyblock.ui.screens.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.AddressOrder
import com.dalvitor.pyblock.data.model.poolNameForPort
import com.dalvitor.pyblock.ui.components.PressStart
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import com.dalvitor.pyblock.ui.theme.Starfield
import com.dalvitor.pyblock.ui.theme.MarqueeTitle
import com.dalvitor.pyblock.ui.theme.moduleFrame

@Composable
fun OrdersScreen() {
    val viewModel: OrdersViewModel = viewModel()
    // collectAsState recomposes the screen each time the view model emits a new state object.
    val state by viewModel.state.collectAsState()

    Box(modifier = Modifier.fillMaxSize().background(PyTheme.bg)) {
        // Starfield is placed first in the Box so that the scrolling Column is drawn on top of it.
        Starfield()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
        ) {
            MarqueeTitle(stringResource(R.string.orders_title))
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.orders_subtitle), color = PyTheme.cyan.copy(alpha = 0.8f), style = PyType.mono(12f))
            Spacer(Modifier.height(14.dp))

            // Branch order matters. Loading wins even if orders are already present. The
            // no-addresses prompt is checked before the order list, so a user with no addresses
            // sees the insert-coin message rather than the press-start one.
            when {
                state.loading -> Row(
                    modifier = Modifier.fillMaxWidth().padding(30.dp),
                    horizontalArrangement = Arrangement.Center,
                ) { CircularProgressIndicator(color = PyTheme.primary) }

                !state.hasAddresses ->
                    PressStart(
                        headline = stringResource(R.string.arcade_insert_coin),
                        body = stringResource(R.string.orders_empty_no_addresses),
                    )

                state.orders.isEmpty() ->
                    PressStart(
                        headline = stringResource(R.string.arcade_press_start),
                        body = stringResource(R.string.orders_empty_no_orders),
                    )

                else -> state.orders.forEach { order ->
                    OrderRow(order)
                    // The spacer follows every row, the last one included.
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

@Composable
private fun OrderRow(order: AddressOrder) {
    // Computed once and used for both the frame and the status label, so the two colors always
    // match.
    val statusColor = orderColor(order.status)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .moduleFrame(statusColor)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column all the leftover width, which pushes the status column to
        // the right edge.
        Column(modifier = Modifier.weight(1f)) {
            val poolName = poolNameForPort(order.port)
            // take(8) shows at most the first eight characters of the id; a shorter id is shown
            // whole.
            Text(
                stringResource(R.string.orders_row_pool_id, poolName, order.id.take(8)),
                color = PyTheme.primary, style = PyType.mono(14f),
            )
            // String.format uses the default locale, so the decimal separator can differ by
            // device; for example, 12.345 becomes "12.3".
            Text(
                stringResource(R.string.orders_row_sats_hashrate, order.totalSats, String.format("%.1f", order.hashratePhs)),
                color = PyTheme.cyan.copy(alpha = 0.7f), style = PyType.mono(11f),
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Kotlin's uppercase() is locale-invariant, so "active" always renders as "ACTIVE".
            Text(order.status.uppercase(), color = statusColor, style = PyType.mono(12f))
            // The stalled case must come before the plain "active" case, because both match active
            // orders. An order counts as stalled only when errorMsg equals that exact text.
            when {
                // Stalled: active but delivery reported as stalled
                order.status == "active" && order.errorMsg == "Delivery stalled" ->
                    Text(stringResource(R.string.orders_row_stalled), color = PyTheme.danger, style = PyType.mono(10f))
                // Delivering: active, shows the hashrate
                order.status == "active" ->
                    Text(
                        stringResource(R.string.orders_row_delivering, String.format("%.1f", order.hashratePhs)),
                        color = PyTheme.primary, style = PyType.mono(10f),
                    )
                // Submitted: waiting to start
                order.status == "submitted" ->
                    Text(
                        stringResource(R.string.orders_row_starting),
                        color = PyTheme.cyan, style = PyType.mono(10f),
                    )
                // Other statuses show consumed %
                else ->
                    Text(
                        stringResource(R.string.orders_row_pct_consumed, order.pctConsumed),
                        color = PyTheme.yellow, style = PyType.mono(11f),
                    )
            }
            // Budget context caption — show for active (not stalled) + submitted
            if ((order.status == "active" && order.errorMsg != "Delivery stalled") ||
                order.status == "submitted") {
                // "%.0f" rounds to whole hours, so 23.6 shows as 24. The condition above mirrors
                // the delivering and starting branches, which means stalled orders and all other
                // statuses get no caption.
                Text(
                    stringResource(R.string.orders_budget_gradual,
                        String.format("%.0f", order.durationH)),
                    modifier = Modifier.padding(start = 12.dp, top = 2.dp, bottom = 6.dp),
                    color = PyTheme.primaryDim, style = PyType.mono(9f),
                )
            }
        }
    }
}

/**
 * Statuses are matched as exact lowercase strings, and any unlisted or differently cased value
 * falls to the else color. Paid and submitted share one color, as do expired and failed.
 */
private fun orderColor(status: String) = when (status) {
    "active" -> Color(0xFFFFFF00)
    "expired", "failed" -> Color(0xFFFF5555)
    "pending_payment" -> Color(0xFFFF00FF)
    "paid", "submitted" -> Color(0xFF00FFFF)
    "settled" -> Color(0xFF00FF41)
    else -> Color(0xFF8C8C8C)
}
