package com.dalvitor.pyblock.ui.sha

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.perks.PerkApi
import com.dalvitor.pyblock.data.perks.Perks
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import kotlinx.coroutines.launch

// Handle section of the chat identity: shows the claimed handle with a release control,
// an upsell when the tier is locked, or the claim form otherwise.
@Composable
fun ShaHandleSection(client: NostrClient, onLocked: () -> Unit) {
    val scope = rememberCoroutineScope()
    val tier = EntitlementsStore.tierTag
    // my handle — taken from client.myHandle() until the server answers
    var mine by remember { mutableStateOf<String?>(client.myHandle()) }
    var input by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<String, Color>?>(null) } // msg, color

    // localized text for each handle problem
    val problemStr = mapOf(
        Perks.HandleProblem.TIER to stringResource(R.string.perk_handle_tier),
        Perks.HandleProblem.CHARS to stringResource(R.string.perk_handle_chars),
        Perks.HandleProblem.TOO_LONG to stringResource(R.string.perk_handle_long),
        Perks.HandleProblem.SHORT_WHALE_ONLY to stringResource(R.string.perk_handle_short),
    )
    val handleDoneMsg = stringResource(R.string.perk_handle_done)
    suspend fun loadHandle() {
        // With the tier locked, the server is never asked. A null answer keeps the handle already
        // cached from the client.
        if (!TierGate.HANDLE.unlocked(tier)) return
        val h = PerkApi.myHandle(client.myPubkey)
        if (h != null && h != mine) {
            client.setMyHandle(h)
            mine = h
        }
    }
    // Keyed on Unit, so the server is asked once each time this section enters composition.
    LaunchedEffect(Unit) { loadHandle() }

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val handle = mine
        // A cached handle is shown only while the tier is unlocked; otherwise the upsell appears
        // even if a handle exists.
        if (handle != null && TierGate.HANDLE.unlocked(tier)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShaLine("✓", Sha.mono(11f, FontWeight.ExtraBold), Sha.ok)
                Spacer(Modifier.width(6.dp))
                ShaLine(Perks.nip05(handle), Sha.mono(11f, FontWeight.ExtraBold), Sha.hero,
                    Modifier.weight(1f))
                val releaseWord = stringResource(R.string.perk_release)
                // handle is a key so the release message names the handle on screen, not an
                // earlier one.
                val onRelease = remember(scope, handle, client) {
                    {
                        Haptics.tap()
                        // Same in-flight guard as claiming; both actions share the checking flag,
                        // so only one runs at a time.
                        if (!checking) {
                            checking = true
                            result = null
                            scope.launch {
                                try {
                                    val err = PerkApi.unclaimHandle(client)
                                    if (err != null) {
                                        result = Pair(err, Sha.danger)
                                    } else {
                                        // Clearing mine switches this section to the claim form on
                                        // the next recomposition.
                                        mine = null
                                        result = Pair("released ${Perks.nip05(handle)}", Sha.fg)
                                    }
                                } finally { checking = false }
                            }
                        }
                        Unit
                    }
                }
                ShaLine(releaseWord, Sha.mono(9f, FontWeight.ExtraBold), Sha.danger,
                    Modifier.clickableNoRipple(onRelease).padding(horizontal = 6.dp, vertical = 10.dp))
            }
            Text(stringResource(R.string.perk_handle_mine_sub), color = Sha.faint,
                style = Sha.mono(7f))
        } else if (!TierGate.HANDLE.unlocked(tier)) {
            Text(stringResource(R.string.perk_handle_upsell), color = Sha.pp,
                style = Sha.mono(9f, FontWeight.ExtraBold),
                modifier = Modifier
                    .clickableNoRipple({ Haptics.tap(); onLocked() })
                    .padding(vertical = 8.dp))
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(
                    value = input,
                    onValueChange = remember {
                        { it: String -> input = it.lowercase().take(20) }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .border(1.dp, Sha.line, Sha.shape)
                        .padding(8.dp),
                    textStyle = Sha.mono(11f).copy(color = Sha.fg),
                    cursorBrush = SolidColor(Sha.pp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                )
                Spacer(Modifier.width(6.dp))
                ShaLine("@me.handles.example", Sha.mono(9f), Sha.faint)
            }
            Spacer(Modifier.size(8.dp))
            val claimLabel = stringResource(
                if (checking) R.string.perk_checking else R.string.perk_claim)
            // Only values captured at remember time are keys. input and checking are state reads,
            // so the lambda sees their current values at click time without being rebuilt.
            val onClaim = remember(tier, problemStr, scope, client, handleDoneMsg) {
                {
                    Haptics.tap()
                    // The checking flag drops taps while a request is in flight. The finally block
                    // clears it even if the call throws, so the button cannot stay locked.
                    if (!checking) {
                        checking = true
                        result = null
                        scope.launch {
                            try {
                                // The tier is checked again here because this lambda keeps the
                                // tier it was remembered with.
                                if (!TierGate.HANDLE.unlocked(tier)) {
                                    result = Pair(
                                        problemStr.getValue(Perks.HandleProblem.TIER),
                                        Sha.danger,
                                    )
                                } else {
                                    // Input is already lowercased and capped at 20 characters;
                                    // trimming drops stray spaces, so "alice " is sent as "alice".
                                    val name = input.trim()
                                    if (!Perks.handleOk(name)) {
                                        // getValue throws if handleProblem returns a problem with
                                        // no entry in problemStr, so every HandleProblem needs a
                                        // string there.
                                        result = Pair(problemStr.getValue(Perks.handleProblem(name)), Sha.danger)
                                    } else {
                                        val err = PerkApi.claimHandle(client, name)
                                        if (err != null) result = Pair(err, Sha.danger)
                                        else {
                                            mine = name
                                            // The done message carries a "nostrname" placeholder
                                            // that is replaced with the claimed name.
                                            result = Pair(handleDoneMsg.replace("nostrname", name), Sha.ok)
                                        }
                                    }
                                }
                            } finally { checking = false }
                        }
                    }
                }
            }
            Text(
                claimLabel,
                color = Sha.bg,
                style = Sha.mono(10f, FontWeight.ExtraBold),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .background(Sha.pp, Sha.shape)
                    .padding(vertical = 11.dp)
                    .alpha(if (checking) 0.5f else 1f)
                    .clickableNoRipple(onClaim),
            )
            Spacer(Modifier.size(6.dp))
            Text(
                stringResource(
                    if (TierGate.SHORT_HANDLE.unlocked(tier)) R.string.perk_handle_rules_whale
                    else R.string.perk_handle_rules
                ),
                color = Sha.faint, style = Sha.mono(7f),
            )
        }
        // The result sits outside the branches, so a release message stays visible after the claim
        // form replaces the handle row.
        result?.let { (msg, color) ->
            Spacer(Modifier.size(6.dp))
            Text(msg, color = color, style = Sha.mono(8f))
        }
    }
}
