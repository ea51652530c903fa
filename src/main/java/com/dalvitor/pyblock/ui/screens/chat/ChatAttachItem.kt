/*
 * Plain holder for one attachment entry: id, icon, tint color, title and detail text.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class ChatAttachItem(
    val id: String,
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val detail: String,
)
