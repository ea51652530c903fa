package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.net.ChatMediaRepo
import com.dalvitor.pyblock.data.nostr.DMCrypto
import com.dalvitor.pyblock.data.nostr.NostrClient

/** Seals `plain`, uploads the ciphertext and sends the peer a DM carrying its
 *  marker. True on success; false when sealing or the upload fails. */
internal suspend fun sealAndSendPhoto(plain: ByteArray, client: NostrClient, peerKey: String, reply: String?): Boolean {

	val sealed = DMCrypto.seal(plain) ?: return false
	val url = ChatMediaRepo.uploadEncrypted(sealed.blob) ?: return false
	// The DM is sent only after the upload returns a URL, so the marker always points at an
	// uploaded blob.
	client.sendDM(peerKey, DMCrypto.marker(url, sealed), replyTo = reply)
	return true
}
