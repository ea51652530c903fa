/*
 * Composables for the direct-message encryption surfaces: a shield badge, an envelope chip, a
 * tappable notice, a contact card and a detail sheet that reads NostrClient state. The notice and
 * contact card only raise callbacks; each action row on the card calls onClose before its target,
 * so the caller can open the next sheet over a closed card. DMEncryptionSheet collects
 * client.lastWire, and FsStatusLines collects client.fsTick, so each recomposes when its flow
 * emits. The sheet's content is laid out as EncCard sections made of EncLine label and value rows.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.DMCrypto
import com.dalvitor.pyblock.data.nostr.DmFs
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.stickers.Rune
import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.theme.PyTheme

/** The little shield mark marking end-to-end encrypted surfaces. */
@Composable
fun ShieldMark(size: Dp = 14.dp) {
    // The fill uses the ok colour at 12% and the border at 70%; the rune is drawn at 80% of size,
    // so a 14 dp mark holds an 11.2 dp rune.
    Box(
        modifier = Modifier.size(size).background(PyTheme.ok.copy(alpha = 0.12f), PyBox)
            .border(1.dp, PyTheme.ok.copy(alpha = 0.7f), PyBox),
        contentAlignment = Alignment.Center,
    ) { RuneMark(Rune.ALGIZ, PyTheme.ok, iconSize = size * 0.8f) }
}

/** Delivery envelope chip: sealed = NIP-17, otherwise NIP-44. */
@Composable
fun EnvelopePill(nip17: Boolean) {
    // The same colour c is used for the label and, at 70% alpha, for the border, so the whole chip
    // reads ok for NIP-17 and warn for NIP-44.
    val c = if (nip17) PyTheme.ok else PyTheme.warn
    OneLine(
        if (nip17) "NIP-17" else "NIP-44",
        ChatStyle.mono(7f, FontWeight.ExtraBold),
        c,
        Modifier.padding(start = 8.dp).border(1.dp, c.copy(alpha = 0.7f), PyBox).padding(horizontal = 4.dp, vertical = 1.dp),
        letterSpacing = 1.sp,
    )
}

/** E2E explainer; tap it for the full encryption detail. */
@Composable
fun E2ENotice(onTap: () -> Unit) {
    // The inner column takes 88% of the width and this Box centres it; the whole column, padding
    // included, is the tap target for onTap.
    Box(Modifier.fillMaxWidth().padding(bottom = 6.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth(0.88f).background(PyTheme.ok.copy(alpha = 0.06f), PyBox)
                .border(1.dp, PyTheme.ok.copy(alpha = 0.35f), PyBox).clickableNoRipple(onTap)
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ShieldMark(16.dp)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.dmenc_notice), color = PyTheme.fg, style = ChatStyle.mono(9f), textAlign = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.dmenc_notice_tap), color = PyTheme.ok,
                style = ChatStyle.mono(8f, FontWeight.ExtraBold), textAlign = TextAlign.Center)
        }
    }
}

/** The contact card: robot avatar, name, copyable npub, and the contact actions. */
@Composable
fun DmContactSheet(
    client: NostrClient,
    peer: String,
    openEncryption: () -> Unit,
    openPaynym: (() -> Unit)?,
    openBlock: () -> Unit,
    onClose: () -> Unit,
) {
    val clip = LocalClipboardManager.current
    // copied is never set back to false, so after one tap the key box keeps its copied look while
    // the card stays in composition.
    var copied by remember { mutableStateOf(false) }
    // If Nostr.npub throws, the raw peer string is shown and copied instead; the result is
    // remembered per peer, so encoding runs once per peer rather than on every recomposition.
    val npub = remember(peer) { runCatching { Nostr.npub(peer) }.getOrDefault(peer) }
    ChatDialog(onClose) {
        Column(
            Modifier.fillMaxWidth().background(PyTheme.bg, PyBox).border(1.dp, PyTheme.line2, PyBox).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Spacer(Modifier.weight(1f))
                OneLine("✕", ChatStyle.mono(22f), PyTheme.primaryDim,
                    Modifier.clickableNoRipple(stringResource(R.string.chatx_close), onClose))
            }
            // The avatar seed is the peer's paynym when paynymFor returns one, otherwise the peer
            // key itself.
            val pmUser = client.paynymFor(peer)
            ChatRobot(pmUser ?: peer, 84.dp)
            Text(client.name(peer), color = PyTheme.hero, style = ChatStyle.mono(18f, FontWeight.ExtraBold),
                textAlign = TextAlign.Center)
            // A tap anywhere in this box copies npub (or the raw-peer fallback), fires a haptic
            // tap and turns both the border and the label to the ok colour.
            Column(
                Modifier.fillMaxWidth().border(1.dp, if (copied) PyTheme.ok.copy(alpha = 0.6f) else PyTheme.line2, PyBox)
                    .clickableNoRipple { clip.setText(AnnotatedString(npub)); Haptics.tap(); copied = true }.padding(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OneLine(
                    stringResource(if (copied) R.string.dmenc_copied else R.string.dmenc_key),
                    ChatStyle.mono(7f, FontWeight.ExtraBold), if (copied) PyTheme.ok else PyTheme.faint,
                    letterSpacing = 1.sp)
                Spacer(Modifier.height(4.dp))
                Text(npub, color = PyTheme.primaryDim, style = ChatStyle.mono(9f))
            }
            // Encryption lock row
            Row(
                Modifier.fillMaxWidth().heightIn(min = 44.dp).border(1.dp, PyTheme.line2, PyBox)
                    .clickableNoRipple { Haptics.tap(); onClose(); openEncryption() }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ShieldMark(14.dp)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.dmenc_row), Modifier.weight(1f),
                    color = PyTheme.ok, style = ChatStyle.mono(11f, FontWeight.ExtraBold))
                OneLine("›", ChatStyle.mono(12f), PyTheme.ok)
            }
            // A null openPaynym hides this row entirely instead of showing a disabled row.
            if (openPaynym != null) {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 44.dp).border(1.dp, PyTheme.line2, PyBox)
                        .clickableNoRipple { Haptics.tap(); onClose(); openPaynym() }.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.dm_paynym), Modifier.weight(1f),
                        color = PyTheme.primary, style = ChatStyle.mono(11f, FontWeight.ExtraBold))
                    OneLine("›", ChatStyle.mono(12f), PyTheme.primary)
                }
            }
            // The spacer is itself an item of the spacedBy(14.dp) column, so the gap above the
            // block box is 14 + 18 + 14 = 46 dp.
            Spacer(Modifier.height(18.dp))
            // Block action, set apart from the rows above.
            Box(
                Modifier.fillMaxWidth().heightIn(min = 44.dp).border(1.dp, PyTheme.danger.copy(alpha = 0.6f), PyBox)
                    .clickableNoRipple { Haptics.tap(); onClose(); openBlock() }.padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                OneLine(stringResource(R.string.dmenc_block_caps), ChatStyle.mono(11f, FontWeight.ExtraBold),
                    PyTheme.danger, letterSpacing = 1.sp)
            }
        }
    }
}

/**
 * Detail sheet for one peer's thread: forward-secrecy status, the algorithm labels, the voice
 * path, a safety code built from the local and peer public keys, and the last wire event the
 * client recorded for this peer.
 */
@Composable
fun DMEncryptionSheet(client: NostrClient, peer: String, onClose: () -> Unit) {
    // Collecting lastWire as state makes the relay card recompose whenever the client publishes a
    // new per-peer map.
    val wireByPeer by client.lastWire.collectAsState()
    // Remembered per peer: runes holds indexes into Rune.entries, and code is the text shown
    // beneath them in the safety card.
    val (runes, code) = remember(peer) { DMCrypto.safetyCode(client.myPubkey, peer) }
    // name and sealed are not remembered and are read again on each recomposition; sealed chooses
    // both the envelope label and the warning at the end of the relay card.
    val name = client.name(peer); val sealed = client.sealedDMs(peer)
    ShaSheet(stringResource(R.string.dmenc_title), PyTheme.ok, onClose) {
        Column(horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.dmenc_intro, name), color = PyTheme.fg, style = ChatStyle.mono(10f))
        Spacer(Modifier.height(14.dp))

        EncCard(stringResource(R.string.dmenc_messages)) {
            FsStatusLines(client, peer, name)
            // These algorithm values are literal text; only the status lines above and the
            // envelope line below depend on the peer.
            EncLine(stringResource(R.string.dmenc_standard), "NIP-44 v2")
            EncLine(stringResource(R.string.dmenc_envelope), stringResource(if (sealed) R.string.dmenc_env_gift else R.string.dmenc_env_direct))
            EncLine(stringResource(R.string.dmenc_key_agreement), "secp256k1 ECDH")
            EncLine(stringResource(R.string.dmenc_derivation), "HKDF-SHA256")
            EncLine(stringResource(R.string.dmenc_cipher), "ChaCha20")
            EncLine(stringResource(R.string.dmenc_integrity), "HMAC-SHA256")
            Text(stringResource(R.string.dmenc_padded), color = PyTheme.faint, style = ChatStyle.mono(8f))
        }
        EncCard(stringResource(R.string.dmenc_voice)) { RadioPath(compact = true) }
        EncCard(stringResource(R.string.dmenc_safety)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.Top) {
                // Each rune value is turned into an Int and used as an index, so the values from
                // safetyCode must lie within Rune.entries or the lookup throws.
                runes.forEach { RuneMark(Rune.entries[it.toInt()], PyTheme.primary, iconSize = 26.dp) }
            }
            Text(code, color = PyTheme.hero, style = ChatStyle.mono(15f, FontWeight.ExtraBold), letterSpacing = 1.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            Text(stringResource(R.string.dmenc_safety_sub, name), color = PyTheme.faint, style = ChatStyle.mono(8f))
        }
        EncCard(stringResource(R.string.dmenc_relay)) {
            // Without a wire record for this peer the elvis branch shows the empty-state text; the
            // let block ends in a Text call that returns Unit, so the elvis never fires when a
            // record exists.
            wireByPeer[peer]?.let { w ->
                EncLine(stringResource(R.string.dmenc_from), if (w.sealed) stringResource(R.string.dmenc_one_time_key) else short(w.from))
                EncLine(stringResource(R.string.dmenc_to), short(w.to))
                EncLine(stringResource(R.string.dmenc_when), if (w.sealed) stringResource(R.string.dmenc_random_time) else ChatStyle.timeOnly(w.shownAt))
                SelectionContainer {
                    // Content is capped at 320 characters and the ellipsis is added only when it
                    // was longer, so a 500-character body shows its first 320 plus "…";
                    // SelectionContainer lets the user select it.
                    Text(w.content.take(320) + if (w.content.length > 320) "…" else "",
                        modifier = Modifier.fillMaxWidth().background(PyTheme.surface, PyBox)
                            .border(1.dp, PyTheme.line, PyBox).padding(8.dp),
                        color = PyTheme.primaryDim, style = ChatStyle.mono(8f))
                }
                Text(stringResource(R.string.dmenc_relay_sub), color = PyTheme.faint, style = ChatStyle.mono(8f))
            } ?: Text(stringResource(R.string.dmenc_relay_empty), color = PyTheme.faint, style = ChatStyle.mono(8f))
            // This warning appears whether or not a wire record exists.
            Text(if (sealed) stringResource(R.string.dmenc_still_sealed) else stringResource(R.string.dmenc_still_direct, name), color = PyTheme.warn, style = ChatStyle.mono(8f))
        }
        Text(stringResource(R.string.dmenc_key_note), color = PyTheme.faint, style = ChatStyle.mono(8f))
    }   // end Column
    }   // end ShaSheet
}

/** Forward-secrecy status lines for the thread's encryption card: paused, ratchet on,
 *  or waiting for the peer. */
@Composable
fun FsStatusLines(client: NostrClient, peer: String, name: String) {
    val ctx = LocalContext.current
    val fsTick by client.fsTick.collectAsState()
    // Both lookups are keyed on fsTick, so they run again only when the client changes that value
    // or, for on, when the peer changes.
    val on = remember(fsTick, peer) { client.forwardSecrecyWith(peer) }
    val standingDown = remember(fsTick) { client.forwardSecrecyStandingDown() }
    when {
        // Branch order matters: standing down while DmFs is enabled overrides an active ratchet;
        // when neither applies, the waiting line shows only if DmFs is enabled, and otherwise
        // nothing is rendered.
        standingDown && DmFs.enabled(ctx) -> Text(stringResource(R.string.fs_paused),
            color = PyTheme.warn, style = ChatStyle.mono(9f))
        on -> {
            Text(stringResource(R.string.fs_line), color = PyTheme.faint, style = ChatStyle.mono(9f))
            Text(stringResource(R.string.fs_ratchet_on), color = PyTheme.ok, style = ChatStyle.mono(11f, FontWeight.ExtraBold))
            Text(stringResource(R.string.fs_card_sub), color = PyTheme.faint, style = ChatStyle.mono(8f))
        }
        DmFs.enabled(ctx) -> Text(stringResource(R.string.fs_waiting, name),
            color = PyTheme.faint, style = ChatStyle.mono(9f))
    }
}

/**
 * Strings longer than 16 characters become the first 8, "…" and the last 8, so a 64-character key
 * shows as 17 characters; strings of 16 or fewer pass through unchanged.
 */
private fun short(h: String): String = if (h.length > 16) h.take(8) + "…" + h.takeLast(8) else h

/**
 * Bordered section with a letter-spaced title above caller content; every card on the encryption
 * sheet is built with it.
 */
@Composable
private fun EncCard(title: String, content: @Composable () -> Unit) {
    // Padding before the border leaves a 12 dp gap below the frame between cards, and the padding
    // after it insets the content; title and content rows are spaced 6 dp apart.
    Column(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).border(1.dp, PyTheme.line2, PyBox).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = PyTheme.primaryDim, style = ChatStyle.mono(10f, FontWeight.ExtraBold), letterSpacing = 2.sp)
        content()
    }
}

@Composable
internal fun EncLine(label: String, value: String, color: Color = PyTheme.fg) {
    // The label stays on one unwrapped line at its natural width, and the value takes the
    // remaining width, right-aligned and wrapping if long.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, color = PyTheme.faint, style = ChatStyle.mono(9f), softWrap = false, maxLines = 1)
        Spacer(Modifier.width(12.dp))
        Text(value, color = color, style = ChatStyle.mono(10f, FontWeight.ExtraBold),
            modifier = Modifier.weight(1f), textAlign = TextAlign.End)
    }
}
