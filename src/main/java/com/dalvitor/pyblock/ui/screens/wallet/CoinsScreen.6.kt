package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.data.wallet.UtxoMetaStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.sha.Sha
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun coinDetailSheetLabelChanged(
    info: UtxoInfo,
    context: Context,
    onChanged: () -> Unit,
    state: MutableState<String>,
    v: String,
) {
    setDraftLabel(state, v)
    // The draft follows every edit, but the store is written and onChanged fired only when the
    // text differs from the saved label, so retyping the same label costs no write.
    if (v != info.label) {
        UtxoMetaStore.setLabel(context, info.key, v, info.walletId)
        onChanged()
    }
}

private fun coinDetailSheetFreezeToggled(context: Context, info: UtxoInfo, onChanged: () -> Unit) {
    Haptics.thock()
    UtxoMetaStore.toggleFrozen(context, info.key, info.valueSats, info.walletId)
    // onChanged runs after the store write so the caller sees the new frozen state.
    onChanged()
}

private fun coinDetailSheetCopy(
    manager: ClipboardManager,
    scope: CoroutineScope,
    state: MutableState<String>,
    full: String,
    tag: String,
) {
    manager.setText(AnnotatedString(full))
    Haptics.tap()
    setCopiedTag(state, tag)
    // Clears the copied tag after a moment unless a newer copy replaced it.
    scope.launch {
        // The copied tag stays set for 1.2 seconds.
        delay(1_200L)
        if (state.value == tag) {
            setCopiedTag(state, "")
        }
    }
}

private fun coinDetailSheetCopyAddress(onCopy: (String, String) -> Unit, info: UtxoInfo) {
    onCopy(info.address, "addr")
}

private fun coinDetailSheetCopyTxid(onCopy: (String, String) -> Unit, info: UtxoInfo) {
    onCopy(info.txid, "txid")
}

private fun coinDetailSheetCopyOutpoint(onCopy: (String, String) -> Unit, info: UtxoInfo) {
    // The outpoint is copied as "txid:vout", e.g. vout 1 gives "<txid>:1".
    onCopy(info.txid + ":" + info.vout, "op")
}

private fun coinDetailSheetOpenTx(scope: ColumnScope, handler: UriHandler, info: UtxoInfo) {
    // Any failure to open the link is swallowed, so nothing is reported to the user.
    runCatching { handler.openUri("https://mempool.space/tx/${info.txid}") }
}

/** A label/value row of the coin detail sheet. */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = Sha.mono(9f), color = Sha.ppDim, letterSpacing = 1.sp)
        // The weighted spacer pushes the value to the row's right edge.
        Spacer(Modifier.weight(1f))
        Text(value, style = Sha.mono(11f), color = Sha.fg)
    }
}
