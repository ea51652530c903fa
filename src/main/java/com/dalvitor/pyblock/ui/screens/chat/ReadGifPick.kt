package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import android.net.Uri

import com.dalvitor.pyblock.data.util.ChatImage

/** The picked file read as a GIF, limited to `maxGif`. */
private suspend fun readGifPick(context: Context, uri: Uri, maxGif: Int): ChatImage.GifPick {

	// maxGif passes through unchanged as the limit readIfGif applies.
	return ChatImage.readIfGif(context, uri, maxGif)
}
