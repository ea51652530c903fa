package com.dalvitor.pyblock.data.chat

/** A resolved sticker tag: the sticker it names and whether it plays animated. */
data class StickerCode(val id: StickerRef, val animated: Boolean)
