package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.MeshChatMessage
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.stickers.StickerMessage
import com.dalvitor.pyblock.ui.stickers.stickerOf

/**
 * One chat row. With every flag left at its default, it draws a plain bubble with the body and a
 * time-only footer.
 */
@Composable
private fun MeshLine(
    message: MeshChatMessage,
    deliveryStatus: String? = null,
    statusColor: Color = Sha.faint,
    canMention: Boolean = false,
    showKeyStatus: Boolean = false,
    mentionsMe: Boolean = false,
    onMention: () -> Unit = {},
    onLongPress: () -> Unit = {},
) {
    Row(Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        // A non-null sticker changes the bubble style and replaces the text body below.
        val sticker = stickerOf(message.content)
        // Bubble at 82% of the row width, aligned to the sender's side.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.82f)
                .wrapContentWidth(if (message.mine) Alignment.End else Alignment.Start)
                .meshBubble(message.mine, sticker != null)
                .then(
                    if (mentionsMe) Modifier.border(
                        1.dp, Sha.warn.copy(alpha = 0.7f),
                        RoundedCornerShape(12.dp),
                    ) else Modifier
                )
                .meshPress({}, onLongPress),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = if (message.mine) Alignment.End else Alignment.Start,
        ) {
            // The header row appears only for others' messages when mentioning is allowed. On own
            // messages, or with canMention false, the mention badge and key status are dropped
            // even if their flags are set.
            if (canMention && !message.mine) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tapping the nickname mentions the sender, without a ripple.
                    LineText(
                        message.senderNickname,
                        Sha.mono(9f, FontWeight.ExtraBold),
                        meshInk(message.senderPeerID),
                        Modifier.heightIn(min = 24.dp).clickableNoRipple(
                            stringResource(R.string.m1u_mention, message.senderNickname),
                            onMention,
                        ),
                    )
                    // This badge only shows inside the header. The warn border on the bubble shows
                    // whenever mentionsMe is set, even when there is no header.
                    if (mentionsMe) {
                        LineText(
                            stringResource(R.string.m1u_mention_me),
                            Sha.mono(8f, FontWeight.ExtraBold),
                            Sha.warn,
                        )
                    }
                    // Shown while the sender's key is not yet confirmed.
                    if (showKeyStatus) {
                        LineText(
                            stringResource(R.string.mesh_key_unconfirmed),
                            Sha.mono(7f, FontWeight.ExtraBold),
                            Sha.faint,
                        )
                    }
                }
            }
            if (sticker != null) {
                // The seed comes from the sender side and peer ID, not from the message itself.
                StickerMessage(
                    sticker,
                    meshRobotSeed(message.mine, message.senderPeerID),
                )
            } else {
                Text(
                    mentionText(message.content, Sha.pp),
                    color = Sha.fg,
                    style = Sha.mono(11f),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LineText(clock(message.timestamp), Sha.mono(7f), Sha.faint)
                // A null status, the default, leaves only the time in the footer.
                if (deliveryStatus != null) {
                    LineText(deliveryStatus, Sha.mono(7f, FontWeight.ExtraBold), statusColor)
                }
            }
        }
    }
}
