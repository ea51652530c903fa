package com.dalvitor.pyblock.ui.sha

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.ChatShred
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.ui.Haptics
import kotlinx.coroutines.launch

@Composable
fun ImportIdentitySheet(
    client: NostrClient,
    onDismiss: () -> Unit,
) {
    val ctx: Context = LocalContext.current
    val scope = rememberCoroutineScope()

    // phase 1: secret entry → check; phase 2: pubkey preview → import.
    var parsedKey by remember { mutableStateOf<ByteArray?>(null) }
    var secretText by remember { mutableStateOf("") }
    var invalidKey by remember { mutableStateOf(false) }
    var importing by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<NostrClient.ProfilePreview?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // This local copy lets the branch below use the key as non-null. It also fixes which key
        // this composition renders.
        val key = parsedKey
        if (key == null) {
            // ── secret entry ──
            Text(stringResource(R.string.cid_paste_body), style = Sha.mono(9f), color = Sha.fg)
            BasicTextField(
                value = secretText,
                onValueChange = {
                    secretText = it.trim()
                    invalidKey = false
                },
                singleLine = true,
                textStyle = Sha.mono(12f).copy(color = Sha.fg),
                cursorBrush = SolidColor(Sha.pp),
                visualTransformation = PasswordVisualTransformation('•'),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password, autoCorrectEnabled = false,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, if (invalidKey) Sha.danger else Sha.line, Sha.shape)
                    .padding(10.dp),
                decorationBox = { inner ->
                    if (secretText.isEmpty()) {
                        Text("nsec1…", style = Sha.mono(12f), color = Sha.faint)
                    }
                    inner()
                },
            )
            if (invalidKey) {
                Text(stringResource(R.string.cid_not_a_key), style = Sha.mono(9f), color = Sha.danger)
            }
            ShaSheetButton(stringResource(R.string.cid_check), Sha.pp, filled = true, onClick = {
                val k = com.dalvitor.pyblock.data.nostr.Nostr.parseSecret(secretText)
                if (k == null) {
                    invalidKey = true
                    Haptics.error()
                } else {
                    // The secret leaves the clipboard and the text field only after it parses. An
                    // invalid paste stays editable so it can be corrected.
                    com.dalvitor.pyblock.ui.components.clearClipboardAfterSecretPaste(ctx)
                    secretText = ""
                    parsedKey = k
                    importing = true
                    // The finally block clears importing even when previewProfile throws, so the
                    // switch button is not locked forever. In that case preview stays null.
                    scope.launch {
                        preview = try {
                            client.previewProfile(k)
                        } finally {
                            importing = false
                        }
                    }
                }
            })
        } else {
            // ── preview: pubkey + "what changes" ──
            val newPub = remember(key) { com.dalvitor.pyblock.data.nostr.Nostr.pubkeyOf(key) }
            IdentityPreview(newPub, importing, preview)

            // Re-importing the active key offers no switch button, only the warning and cancel.
            if (newPub == client.myPubkey) {
                Text(stringResource(R.string.cid_already_active), style = Sha.mono(9f), color = Sha.warn)
            } else {
                WhatChanges(
                    listOf(
                        R.string.cid_change_1, R.string.cid_change_2, R.string.cid_change_3,
                        R.string.cid_change_4, R.string.cid_change_5,
                    )
                )
                error?.let { Text(it, style = Sha.mono(9f), color = Sha.danger) }
                ShaSheetButton(stringResource(R.string.cid_switch_restart), Sha.pp, filled = true, onClick = {
                    if (importing) return@ShaSheetButton
                    runCatching { com.dalvitor.pyblock.data.nostr.Nostr.importIdentity(ctx, key) }
                        .onSuccess {
                            // The display name is only overwritten when the fetched profile has a
                            // name. Otherwise the stored one is left as is.
                            preview?.name?.let {
                                com.dalvitor.pyblock.data.nostr.Nostr.setDisplayName(ctx, it)
                            }
                            // The parsed secret bytes are zeroed only after a successful store and
                            // just before restart. On failure they are kept so the switch can be
                            // retried.
                            key.fill(0)
                            ChatShred.restartApp(ctx)
                        }
                        .onFailure { error = ctx.getString(R.string.cid_store_failed) }
                })
            }
            // back out
            ShaSheetButton(stringResource(R.string.cid_cancel), Sha.ppDim, onClick = onDismiss)
        }
    }
}

@Composable
private fun IdentityPreview(
    pubkey: String,
    importing: Boolean,
    preview: NostrClient.ProfilePreview?,
) {
    // old identity → new identity.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("·", style = Sha.mono(18f), color = Sha.faint)
        Text("→", style = Sha.mono(10f), color = Sha.faint)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(preview?.name ?: "imported identity", style = Sha.mono(10f), color = Sha.pp)
            // Only the first 14 characters of the pubkey are shown, followed by an ellipsis.
            Text(pubkey.take(14) + "…", style = Sha.mono(8f), color = Sha.faint)
        }
    }
    // The ellipsis shows only while loading. After a failed lookup nothing is shown and the name
    // falls back to the default label.
    if (importing && preview == null) {
        Text("…", style = Sha.mono(9f), color = Sha.faint)
    }
}

@Composable
private fun WhatChanges(lines: List<Int>) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        lines.forEach { res ->
            Text("· ${stringResource(res)}", style = Sha.mono(9f), color = Sha.faint)
        }
    }
}
