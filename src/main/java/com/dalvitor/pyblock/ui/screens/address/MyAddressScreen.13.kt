package com.dalvitor.pyblock.ui.screens.address

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.AddressOrder
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.shaCard

// Notice card shown when the address has no active workers.
@Composable
private fun NotMiningHere() {
    // The border uses Sha.shape so its outline follows the card's shape. Sha.danger at 45% alpha
    // keeps the outline softer than the full-strength title.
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
        // At 7f this line is smaller than the 8f hint above.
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
        // The header is drawn at 60% alpha, so it stays quieter than the order rows.
        ShaLine(
            stringResource(R.string.shmt_addr_orders_to_this_address),
            Sha.mono(11f, FontWeight.ExtraBold),
            Sha.ppDim,
            letterSpacing = 2.sp,
            fraction = 0.6f,
        )
        // An empty list leaves only the header visible. Rows keep the list's own order because
        // nothing here sorts or removes duplicates.
        orders.forEach { order -> OrderRow(order) }
    }
}
