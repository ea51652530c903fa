package com.dalvitor.pyblock.ui.sha

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.ui.screens.chat.ShaSheet
import kotlinx.coroutines.launch

@Composable
private fun AmberIdentitySheet(client: NostrClient, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var pubkey by remember { mutableStateOf<String?>(null) }
    var signerPackage by remember { mutableStateOf("com.greenart7c3.nostrsigner") }
    var waiting by remember { mutableStateOf(false) }
    var loadingPreview by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<NostrClient.ProfilePreview?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    ShaSheet(stringResource(R.string.cid_use_amber), onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Copies the delegated state into a local so the null check smart-casts `picked` for
            // the rest of this block.
            val picked = pubkey
            if (picked == null) {
                Text(stringResource(R.string.cid_amber_body), color = Sha.fg, style = Sha.mono(9f))
                error?.let { Text(it, color = Sha.danger, style = Sha.mono(9f)) }
                ShaSheetButton(
                    stringResource(
                        if (waiting) R.string.cid_amber_waiting else R.string.cid_amber_connect
                    ),
                    Sha.pp, true,
                ) {
                    // Ignores taps while a connect is in flight. `waiting` is set before the
                    // coroutine starts, so a second tap can't start a second request.
                    if (waiting) return@ShaSheetButton
                    waiting = true; error = null
                    scope.launch {
                        // On success `pubkey` becomes non-null, which swaps the sheet to the
                        // preview branch. The profile fetch then runs with `loadingPreview` set.
                        AmberLauncher.connect(ctx).fold(
                            onSuccess = { pk ->
                                pubkey = pk
                                waiting = false
                                loadingPreview = true
                                preview = fetchProfilePreview(client, pk)
                                loadingPreview = false
                            },
                            onFailure = {
                                error = AmberLauncher.staleMessage(ctx, signerPackage)
                                    ?: ctx.getString(R.string.cid_amber_none)
                                waiting = false
                            },
                        )
                    }
                }
            } else {
                IdentityPreview(picked, loadingPreview, preview)
                // The picked key is already the active one, so no switch is offered. Only Cancel
                // remains.
                if (picked == client.myPubkey) {
                    Text(stringResource(R.string.cid_already_active), color = Sha.warn, style = Sha.mono(9f))
                } else {
                    WhatChanges(
                        listOf(
                            R.string.cid_change_1, R.string.cid_change_2,
                            R.string.cid_amber_change_dm, R.string.cid_amber_change_lounge,
                            R.string.cid_change_4,
                        ),
                    )
                    error?.let { Text(it, color = Sha.danger, style = Sha.mono(9f)) }
                    ShaSheetButton(
                        stringResource(
                            if (waiting) R.string.cid_amber_waiting else R.string.cid_switch_restart
                        ),
                        Sha.pp, true,
                    ) amber@{
                        // Blocked while the preview is still loading as well as during a connect.
                        if (loadingPreview || waiting) return@amber
                        waiting = true; error = null
                        scope.launch {
                            AmberLauncher.connect(ctx).fold(
                                onSuccess = { pk ->
                                    if (pk == picked) {
                                        // The trailing block runs when the switch can't happen. It
                                        // clears `waiting` and names the profile, falling back to
                                        // a short pubkey when the name is blank or missing.
                                        performIdentitySwitch(ctx, pk, signerPackage) {
                                            waiting = false
                                            error = ctx.getString(
                                                R.string.cid_cant_switch,
                                                preview?.name?.takeIf(String::isNotBlank) ?: shortPubkey(pk),
                                            )
                                        }
                                    } else {
                                        waiting = false
                                        error = ctx.getString(R.string.cid_wrong_key)
                                        AmberLauncher.disconnect(ctx)
                                    }
                                },
                                onFailure = {
                                    waiting = false
                                    error = AmberLauncher.staleMessage(ctx, signerPackage)
                                        ?: ctx.getString(R.string.cid_amber_none)
                                },
                            )
                        }
                    }
                }
                ShaSheetButton(stringResource(R.string.cid_cancel), Sha.ppDim, onClick = { onClose() })
            }
        }
    }
}
