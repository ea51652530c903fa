package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import android.net.Uri

import com.dalvitor.pyblock.data.util.ChatImage

/** The picked photo as downscaled JPEG bytes. */
private suspend fun readDownscaledJpeg(context: Context, uri: Uri): ByteArray? {

	// A null from downscaleJpeg is returned as is for the caller to handle.
	return ChatImage.downscaleJpeg(context, uri)
}
