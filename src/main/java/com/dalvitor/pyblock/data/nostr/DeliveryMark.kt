package com.dalvitor.pyblock.data.nostr

/** The delivery mark next to one's own message. */
enum class DeliveryMark { NONE, SENDING, SENT, FAILED, RESENT, MESH }
