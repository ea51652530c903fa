package com.dalvitor.pyblock.ui.screens.address

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.AddressCheck
import com.dalvitor.pyblock.data.model.PoolEndpoint
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.data.model.TrackedAddress
import com.dalvitor.pyblock.data.store.PoolDirectory
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.mining.PyPool
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine

@Composable
private fun ConnectCard(address: TrackedAddress?, lastCopied: String?, onCopy: (String) -> Unit) {
    Card {
        ShaLine(stringResource(R.string.shmt_mtool_connect), Sha.mono(11f, FontWeight.ExtraBold), Sha.ppDim, letterSpacing = 2.sp)

        PoolDirectory.pools
        // A pool whose endpoint is null still gets a row, showing the dash.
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

        // Only an address that passes AddressCheck.isValid is shown. A missing or invalid one
        // falls back to the placeholder text with the flag set to false.
        val validAddress = address?.address?.takeIf { AddressCheck.isValid(it) }
        Kv(
            stringResource(R.string.shmt_mtool_username),
            validAddress ?: stringResource(R.string.shmt_mtool_username_placeholder),
            validAddress != null,
            lastCopied,
            onCopy,
        )
        // The password is always the literal "x", with the flag set to true.
        Kv(
            stringResource(R.string.shmt_mtool_password),
            "x",
            true,
            lastCopied,
            onCopy,
        )
        Text(stringResource(R.string.shmt_addr_password_hint), style = Sha.mono(7f), color = Sha.faint)
        Text(stringResource(R.string.shmt_mtool_sha_only), style = Sha.mono(7f), color = Sha.warn)
    }
}

// SV2 endpoints that carry an authority key get the full stratum2 URL including the key.
private fun combinedUrl(e: PoolEndpoint): String =
    if (e.kind == "sv2" && !e.authorityPubkey.isNullOrEmpty())
        "stratum2+tcp://${e.host}:${e.port}/${e.authorityPubkey}"
    else
        Stratum.hostPortURL(e)

@Composable
private fun StratumRow(label: String, value: String?, color: Color, copied: String?, onCopy: (String) -> Unit) {
    val pp = Sha.pp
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
            // A null value is matched first, so a missing endpoint always shows the dash, even
            // when nothing has been copied yet. A value equal to the last copied string shows the
            // copied label in place of the URL.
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
            // The copy glyph appears only on rows that have something to copy.
            if (value != null) {
                Spacer(Modifier.width(4.dp))
                Text("⧉", style = Sha.mono(11f), color = pp)
            }
        }
        // A 1dp divider closes each row.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.line))
    }
}
