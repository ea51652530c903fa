/*
 * Builds the mesh message input as a vertical run of pieces: an optional too-long warning, a 1dp
 * hairline, an optional counter row, a sticker picker sheet, and a bar holding the text field and
 * a send control. Two independent caps are checked: maxLength against the trimmed text, and
 * counterLimit through MeshM1Ux.counter. Either one blocks sending. The caller owns the text and
 * receives every edit through onTextChange. A tap on send passes the trimmed text to onSend and
 * clears the draft only when onSend returns true.
 */
package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.MeshM1Ux
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.stickers.StickerPickerSheet

// The counter and send row of the mesh message input.
@Suppress("LongMethod", "DestructuringDeclarationWithTooManyEntries")
@Composable
internal fun MeshComposer(
    text: String,
    onTextChange: (String) -> Unit,
    counterLimit: Int?,
    /** Optional cap on the trimmed text length; exceeding it shows a warning and blocks send. */
    maxLength: Int? = null,
    placeholder: String? = null,
    enabled: Boolean = true,
    onSend: (String) -> Boolean,
) {
    // The length is measured after trimming, so with maxLength 5 the text "  hello  " trims to 5
    // and passes, while "hello!" at 6 shows the warning.
    val byteLimitExceeded = maxLength != null && text.trim().length > maxLength
    // This stays null when counterLimit is null, which skips the counter row. Otherwise first is
    // the label shown and second flags the over-limit state.
    val counter = counterLimit?.let { MeshM1Ux.counter(text, it) }
    // Either cap alone is enough to make sendAble false below.
    val overLimit = byteLimitExceeded || counter?.second == true
    if (byteLimitExceeded) {
        Text(
            stringResource(R.string.mesh_public_too_long),
            color = Sha.danger,
            style = Sha.mono(9f),
            modifier = Modifier
                .fillMaxWidth()
                .background(Sha.ink)
                .padding(horizontal = 16.dp, vertical = 4.dp),
        )
    }
    // The hairline is drawn in every state, so the bar below always has its top edge.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.line))
    if (counter != null) {
        // A visible counter, plus a "too long" reason once the limit is
        // exceeded.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Sha.ink)
                .padding(horizontal = 16.dp, vertical = 4.dp),
        ) {
            // The reason text takes the weighted space; otherwise the Spacer takes it, so the
            // counter stays pushed to the right edge either way.
            if (counter.second) {
                Text(
                    stringResource(R.string.mesh_too_long),
                    modifier = Modifier.weight(1f),
                    color = Sha.danger,
                    style = Sha.mono(9f),
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            LineText(
                counter.first,
                style = Sha.mono(9f, FontWeight.ExtraBold),
                color = if (counter.second) Sha.danger else Sha.faint,
            )
        }
    }
    // The flag is remembered across recompositions and is set only by the field's sticker action.
    var stickerSheet by remember { mutableStateOf(false) }
    // Disabling hides the sheet without clearing the flag, so the sheet reappears if enabled turns
    // true again.
    if (stickerSheet && enabled) {
        LocalContext.current
        val stickers = meshStickerSeed()
        // Stickers go straight to onSend, skipping the sendAble checks, and the typed draft is
        // left untouched.
        StickerPickerSheet(
            robotSeed = stickers,
            onClose = { stickerSheet = false },
            onSend = { onSend(it) },
        )
    }
    // The ink background reaches under the insets, and the bar lifts
    // above the keyboard; its lid is the 1dp hairline above.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Sha.ink)
            .windowInsetsPadding(
                androidx.compose.foundation.layout.WindowInsets.ime
                    .exclude(
                        androidx.compose.foundation.layout.WindowInsets.navigationBars,
                    ),
            )
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ComposerField(
            value = text,
            // incoming keys are dropped while disabled.
            onValueChange = { if (enabled) onTextChange(it) },
            placeholder = placeholder ?: stringResource(R.string.mesh_message_placeholder),
            modifier = Modifier.weight(1f),
            onSticker = { stickerSheet = true },
        )
        Spacer(Modifier.width(8.dp))
        // Whitespace-only text counts as blank, so "   " cannot be sent.
        val sendAble = enabled && text.isNotBlank() && !overLimit
        val sendLabel = stringResource(R.string.mesh_send)
        // A filled port when it can send, an outlined one when it can't —
        // state from shape, not colour alone.
        LineText(
            sendLabel,
            style = Sha.mono(11f, FontWeight.ExtraBold),
            color = if (sendAble) Sha.bg else Sha.faint,
            modifier = Modifier
                .heightIn(min = 44.dp)
                .then(
                    if (sendAble) {
                        Modifier
                            .background(Sha.pp, Sha.shape)
                    } else {
                        Modifier
                            .border(1.dp, Sha.line, Sha.shape)
                    },
                )
                .padding(horizontal = 14.dp, vertical = 13.dp)
                .clickableNoRipple {
                    // sendAble is re-read at tap time, and onSend sees the trimmed text. The draft
                    // is cleared and the haptic tap fires only on a true result, so a rejected
                    // send keeps what the user typed.
                    if (sendAble && onSend(text.trim())) {
                        onTextChange("")
                        Haptics.tap()
                    }
                },
        )
    }
}
