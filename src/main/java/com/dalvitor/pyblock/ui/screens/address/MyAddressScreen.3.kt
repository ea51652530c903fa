package com.dalvitor.pyblock.ui.screens.address

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.AddressCheck
import com.dalvitor.pyblock.data.model.TrackedAddress
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.shaCard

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
            // A null label falls back to the payout-address string. The weight pushes both actions
            // to the row's end.
            ShaLine(
                text = (address.label ?: stringResource(R.string.shmt_mtool_payout_address)).uppercase(),
                style = Sha.mono(9f, FontWeight.ExtraBold),
                color = pp,
                modifier = Modifier.weight(1f),
                letterSpacing = 1.sp,
            )
            // Shows the copied state only while copiedAddress equals this row's address, so a null
            // value or another row's copy leaves the normal label. Padding comes after the click
            // modifier, so the extra vertical space is part of the tap area.
            Text(
                text = stringResource(if (copiedAddress == address.address) R.string.shmt_mtool_copied else R.string.shmt_addr_copy),
                style = Sha.mono(8f, FontWeight.ExtraBold),
                color = pp,
                letterSpacing = 1.sp,
                modifier = Modifier
                    .clickableNoRipple { onCopyAddress(address.address) }
                    .padding(vertical = 6.dp),
            )
            // Remove reports the raw address string, not the label, so it still works when the
            // label is null. The start padding keeps it apart from the copy action.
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
        Text(
            text = AddressCheck.grouped(address.address),
            color = Sha.fg,
            style = Sha.mono(10f, FontWeight.ExtraBold),
        )
    }
}
