package com.dalvitor.pyblock.data.chat

/**
 * A sticker resolved from wire code, with its animated flag.
 */
data class StickerWire(val brand: StickerBrand, val id: String, val animated: Boolean)
