package com.dalvitor.pyblock.ui.sha

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.ui.screens.chat.ShaSheet

/**
 * SHA-CHAT messenger + identity.
 */

/**
 * Preview card: derived npub + the status of the profile lookup. [looking] drives the in-flight state.
 */
@Composable
private fun IdentityPreview(pubkey: String, looking: Boolean, preview: NostrClient.ProfilePreview?) {
    Column {
        Text("npub", style = Sha.mono(9f), color = Sha.faint)
        Text(Nostr.npub(pubkey), style = Sha.mono(10f), color = Sha.pp)
        Spacer(Modifier.size(8.dp))
        // Order matters: while a lookup is in flight the looking text wins, even if an earlier
        // preview already has a name.
        val status = when {
            looking -> stringResource(R.string.cid_looking)
            // The null check on preview?.name lets the compiler smart-cast, so preview.name needs
            // no safe call here.
            preview?.name != null -> stringResource(R.string.cid_profile_found, preview.name)
            else -> stringResource(R.string.cid_profile_none)
        }
        Text(status, style = Sha.mono(9f), color = if (preview?.name != null) Sha.ok else Sha.faint)
    }
}

/** Warning heading followed by one bullet line per string resource in [list]. */
@Composable
private fun WhatChanges(list: List<Int>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.cid_what_changes), style = Sha.mono(10f, FontWeight.ExtraBold),
            color = Sha.warn, letterSpacing = 1.sp)
        // Each entry is a string resource id; an empty list leaves only the heading.
        list.forEach { Text("· ${stringResource(it)}", style = Sha.mono(9f), color = Sha.fg) }
    }
}

/** Confirmation sheet; [destructive] tints the sheet and the confirm button with the danger color. */
@Composable
private fun ConfirmSheet(title: String, body: String, confirmLabel: String, destructive: Boolean = false,
                         onConfirm: () -> Unit, onCancel: () -> Unit) {
    // onCancel goes to the sheet as well as to the cancel button.
    ShaSheet(title, if (destructive) Sha.danger else Sha.hero, onCancel) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(body, style = Sha.mono(9f), color = Sha.fg)
            // Only the title and confirm colors follow destructive; cancel stays dim either way.
            ShaSheetButton(confirmLabel, if (destructive) Sha.danger else Sha.pp, true, onConfirm)
            ShaSheetButton(stringResource(R.string.cid_cancel), Sha.ppDim, false, onCancel)
        }
    }
}
