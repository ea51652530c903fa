package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.FoundBlock
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.ui.sha.Sha
import java.util.Locale

// Lists up to eight found blocks; when there are none, shows a placeholder that depends on the connection state.
@Composable
private fun FoundBlocksCard(title: String, blocks: List<FoundBlock>, connected: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The count subtitle is omitted when the list is empty.
        MiningTitle(title, if (blocks.isEmpty()) null else stringResource(R.string.shm_stats_blocks_count, blocks.size))
        if (blocks.isEmpty()) {
            Text(
                if (connected) stringResource(R.string.shm_mining_no_blocks) else "—",
                color = Sha.faint,
                style = Sha.mono(10f),
            )
        } else {
            // The title count above reports the full list size even though only the first eight
            // rows render.
            blocks.take(8).forEach { FeedBlockRow(it) }
        }
    }
}

/**
 * Empty when the pool has no fee display; otherwise a " · " separator plus the formatted fee.
 */
private fun feeSuffix(pool: Stratum.Pool, fee: (String) -> String): String =
    pool.feeDisplay?.let { " · ${fee(it)}" } ?: ""

/**
 * Locale.US keeps the decimal point a dot whatever the device locale, so 3.14159 renders as
 * "3.14%".
 */
private fun pct2(value: Double): String = String.format(Locale.US, "%.2f%%", value)
