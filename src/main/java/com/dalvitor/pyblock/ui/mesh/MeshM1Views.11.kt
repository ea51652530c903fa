package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.data.mesh.MeshM1
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/** Flips the chat-link row open or closed; closing it clears the typed link and the stored one. */
private fun onChatLinkToggle(contact: MeshContacts.Contact, state: MutableState<Boolean>, text: MutableState<String>) {
    Haptics.tap()
    state.value = !state.value
    // The state is already flipped here, so this branch runs only on closing. Opening leaves the
    // stored link untouched.
    if (!state.value) {
        text.value = ""
        MeshContacts.setChatLink(contact.fingerprint, null)
    }
}

/** The text with every mention span drawn in [accent], extra bold. */
fun mentionText(text: String, accent: androidx.compose.ui.graphics.Color): AnnotatedString {
    val builder = AnnotatedString.Builder()
    builder.append(text)
    for (range in MeshM1.mentionSpans(text)) {
        // IntRange ends are inclusive but addStyle takes an exclusive end, so a span of 3..7 is
        // styled from 3 up to 8.
        builder.addStyle(
            SpanStyle(color = accent, fontWeight = FontWeight.ExtraBold),
            range.first,
            range.last + 1,
        )
    }
    return builder.toAnnotatedString()
}

/** Action sheet for a message's author: mention / private message / report / block.
 *  Report and block are shown as dangerous rows. Every action closes the sheet first. */
@Composable
fun MeshMessageActions(
    nick: String,
    onMention: () -> Unit,
    onPrivate: () -> Unit,
    onReport: () -> Unit,
    onBlock: () -> Unit,
    onClose: () -> Unit,
) {
    val actions = listOf(
        MeshAction(stringResource(R.string.m1u_mention, nick)) {
            // The sheet is closed before each action runs, so an action that opens other UI is not
            // stacked under this sheet.
            onClose(); onMention()
        },
        MeshAction(stringResource(R.string.m1u_private_msg)) { onClose(); onPrivate() },
        MeshAction(stringResource(R.string.mesh_report), danger = true) { onClose(); onReport() },
        MeshAction(stringResource(R.string.mesh_block), danger = true) { onClose(); onBlock() },
    )
    MeshActionSheet(actions, nick, onDismiss = onClose)
}

/** Tap and long-press without a ripple; a long press gives a haptic tick before [onLong]. */
fun Modifier.meshPress(onTap: () -> Unit, onLong: () -> Unit): Modifier = composed {
    // composed gives each modified element its own interaction source.
    val interaction = remember { MutableInteractionSource() }
    // Keyed on [onLong] so a new callback replaces the old one; without the key a later onLong
    // would never be called.
    val handleLongClick = remember(onLong) {
        {
            Haptics.tap()
            onLong()
        }
    }
    combinedClickable(
        interactionSource = interaction,
        indication = null,
        onLongClick = handleLongClick,
        onClick = onTap,
    )
}

/** Our delivery state as a short word + colour: faint while moving, warn when queued,
 *  danger when not sent. */
@Composable
fun deliveryWord(d: Mesh.Delivery): Pair<String, androidx.compose.ui.graphics.Color> = when (d) {
    Mesh.Delivery.SENDING -> stringResource(R.string.m1u_d_sending) to Sha.faint
    Mesh.Delivery.SENT -> "✓ " + stringResource(R.string.m1u_d_sent) to Sha.faint
    Mesh.Delivery.DELIVERED -> "✓✓ " + stringResource(R.string.m1u_d_delivered) to Sha.ppDim
    Mesh.Delivery.READ -> "✓✓ " + stringResource(R.string.m1u_d_read) to Sha.ok
    Mesh.Delivery.FAILED -> stringResource(R.string.mesh_not_sent) to Sha.danger
    Mesh.Delivery.QUEUED -> stringResource(R.string.mesh_queued) to Sha.warn
    Mesh.Delivery.CARRIED -> stringResource(R.string.m2_d_carried) to Sha.ppDim
}

/** Opt-in toggle for nearby notifications about this contact. Lit when on. */
@Composable
fun MeshNearbyToggle(fingerprint: String) {
    val nearby by Mesh.nearbyOptIn.collectAsState()
    // Membership is tested with the lowercased fingerprint, so an entry stored in another case
    // would not light the toggle.
    val key = fingerprint.lowercase()
    val on = key in nearby
    val label = stringResource(R.string.m1u_notify_nearby)
    // Keyed on [on] as well as the fingerprint so the click always passes the state now shown.
    // Otherwise it would keep a stale value after the set changes.
    val onClick = remember(fingerprint, on) { { nearbyToggleSetOptIn(fingerprint, on) } }
    Row(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clickableNoRipple(label, on, onClick)
            .border(1.dp, (if (on) Sha.ok else Sha.ppDim).copy(alpha = 0.6f), Sha.shape)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val marker = if (on) "● " else "○ "
        LineText(marker + label, Sha.mono(9f, FontWeight.ExtraBold), if (on) Sha.ok else Sha.ppDim)
    }
}
