package com.dalvitor.pyblock.data.chat

/** Error raised for an invalid sticker scene. */
class StickerSceneError(msg: String) : Exception(msg)
