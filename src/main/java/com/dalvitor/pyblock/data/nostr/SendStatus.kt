/*
 * Four plain status values with no data or logic of their own.
 */
package com.dalvitor.pyblock.data.nostr

enum class SendStatus { SENDING, SENT, FAILED, RESENT }
