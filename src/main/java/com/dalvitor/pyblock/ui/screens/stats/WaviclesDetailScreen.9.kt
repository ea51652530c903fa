package com.dalvitor.pyblock.ui.screens.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.data.model.WvDatum
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType

// Content of the connect card: the own-instance DATUM config with its copy
// button, followed by the house pool's stratum fields.
@Composable
private fun ColumnScope.ConnectCard(
    stats: WaviclesStats,
    datum: WvDatum?,
    clipboard: ClipboardManager,
    wavCopiedConfig: MutableState<Boolean>,
) {
    CardTitle(stringResource(R.string.wav_connect_title))
    // Own instance.
    Text(
        stringResource(R.string.wav_connect_own_title), color = PyTheme.fg,
        style = PyType.mono(12f).copy(fontWeight = FontWeight.SemiBold),
    )
    Spacer(Modifier.height(4.dp))
    // The fee-specific text is used when ownFeeBps returns a value; a null falls back to the
    // generic body.
    Text(
        ownFeeBps(stats)?.let { stringResource(R.string.wav_connect_own_body_fee, pct(it)) }
            ?: stringResource(R.string.wav_connect_own_body),
        color = PyTheme.muted, style = PyType.mono(10f),
    )
    Spacer(Modifier.height(8.dp))
    // The config block appears only when host and port are set and pubkey is non-blank; otherwise
    // the no-config message is shown instead. The null-safe check on host also proves datum is
    // non-null, so the later field reads need no further safe calls.
    if (datum?.host != null && datum.port != null && !datum.pubkey.isNullOrBlank()) {
        // This is a raw string, so the first quote after the triple quote opens the "datum" key.
        // Host and pubkey are quoted, while port goes in as a bare number.
        val config = """"datum": {
  "pool_host": "${datum.host}",
  "pool_port": ${datum.port},
  "pool_pubkey": "${datum.pubkey}",
  "pool_pass_workers": true,
  "pool_pass_full_users": true,
  "pooled_mining_only": true
}"""
        Text(
            config,
            modifier = Modifier.fillMaxWidth()
                .background(PyTheme.surface2, RoundedCornerShape(8.dp))
                .border(1.dp, PyTheme.line, RoundedCornerShape(8.dp))
                .padding(10.dp),
            color = PyTheme.uvBright, style = PyType.num(9f, FontWeight.Normal),
        )
        Spacer(Modifier.height(8.dp))
        // This is read once per composition and drives the button's label, border colour and text
        // colour together.
        val copied = isCopied(wavCopiedConfig)
        Text(
            text = stringResource(if (copied) R.string.wav_copied else R.string.wav_copy_config),
            modifier = Modifier.fillMaxWidth()
                .border(1.dp, if (copied) PyTheme.live else PyTheme.line2, RoundedCornerShape(9.dp))
                .clickableNoRipple {
                    Haptics.tap()
                    // This copies the same config string rendered above, so the clipboard always
                    // matches what is displayed.
                    clipboard.setText(AnnotatedString(config))
                    setCopied(wavCopiedConfig, true)
                }
                .padding(vertical = 10.dp),
            color = if (copied) PyTheme.live else PyTheme.uvBright,
            style = PyType.mono(12f).copy(fontWeight = FontWeight.SemiBold),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.wav_connect_own_notes), color = PyTheme.faint,
            style = PyType.mono(9f),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.wav_connect_decrypt), color = PyTheme.warn,
            style = PyType.mono(9f),
        )
    } else {
        Text(
            stringResource(R.string.wav_connect_no_config), color = PyTheme.faint,
            style = PyType.mono(10f),
        )
    }

    // House instance.
    Spacer(Modifier.height(16.dp))
    Text(
        stringResource(R.string.wav_connect_house_title), color = PyTheme.fg,
        style = PyType.mono(12f).copy(fontWeight = FontWeight.SemiBold),
    )
    Spacer(Modifier.height(4.dp))
    // As with the own instance, a null houseFeeBps selects the generic body text.
    Text(
        houseFeeBps(stats)?.let {
            stringResource(R.string.wav_connect_house_body_fee, pct(it))
        } ?: stringResource(R.string.wav_connect_house_body),
        color = PyTheme.muted, style = PyType.mono(10f),
    )
    Spacer(Modifier.height(6.dp))
    // A dash stands in when the pool has no host:port URL, so the field still renders.
    CopyField(stringResource(R.string.wav_field_url), Stratum.Pool.WAVICLES.hostPortURL ?: "—")
    CopyField(stringResource(R.string.wav_field_user), stringResource(R.string.wav_user_value))
    CopyField(stringResource(R.string.wav_field_password), stringResource(R.string.wav_password_value), false)
}
