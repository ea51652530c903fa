package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.dalvitor.pyblock.data.chat.DmTranslations
import com.dalvitor.pyblock.data.chat.ReceiptCheck
import com.dalvitor.pyblock.data.nostr.NostrUiState
import com.dalvitor.pyblock.data.util.PaymentReceipt
import com.dalvitor.pyblock.data.wallet.VanityWallet

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.DmDelivery
import com.dalvitor.pyblock.data.nostr.DmReply
import com.dalvitor.pyblock.data.nostr.Ephemeral
import com.dalvitor.pyblock.data.nostr.NostrClient

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DmMessageItem(
	lazyItem: LazyItemScope,
	it: Int,
	items: List<DMMessage>,
	/** Latest own-message time the peer has confirmed reading; drives the bubble's read mark. */
	readUpTo: Long,
	/** The loaded thread, for resolving a received reply's parent. */
	thread: List<DMMessage>,
	/** Scope the jump to a parent message runs in. */
	listScope: CoroutineScope,
	pin: PinnedChat,
	/** The highlighted message, set when jumping to a parent. See [jumpToParent]. */
	highlightedState: MutableState<String?>,
	client: NostrClient,
	peerKey: String,
	chatState: State<NostrUiState>,
	/** The active reply target. */
	replyToState: MutableState<DMMessage?>,
	peerName: String,
	editingState: MutableState<DMMessage?>,
	draftState: MutableState<String>,
	myAddress: String?,
	onPay: (address: String, sats: Long, peerKey: String) -> Unit,
	/** The peer's PayNym. */
	peerPaynym: String?,
	/** Whether the peer is a contact. */
	peerIsContact: Boolean,
	onBack: () -> Unit,
	/** Payment txids already shown by a received payment line. */
	seenTxs: Map<String, List<ReceiptCheck.Seen>>,
	context: Context,
	walletsState: State<List<VanityWallet>>,
	/** The timestamp-detail popup's state. */
	detailMineState: MutableState<Boolean>,
	detailState: MutableState<PaymentReceipt?>,
	/** The translation memo and the translation download prompt. */
	translationsState: MutableState<DmTranslations>,
	trDownloadState: MutableState<Pair<String, Int>?>,
	actionsForState: MutableState<DMMessage?>,
) {

	val message = items[it]

	// The delivery indicator for a message you sent.
	val st = chatState.value
	// Reading chatState.value here recomposes this row whenever the chat state changes.
	val delivery = DmDelivery.mark(message, st.sendStatus.get(message.id))
	// Only your own messages get a read mark, inclusive at the boundary: with readUpTo 1000, a
	// message at 1000 is read and one at 1001 is not.
	val read = message.mine && readUpTo >= message.createdAt
	val parentId = message.replyTo
	// parent, and so replyName, stays null when there is no replyTo or DmReply.find yields
	// nothing.
	val parent = parentId?.let { DmReply.find(it, thread) }
	val replyName = parent?.let { if (it.mine) stringResource(R.string.dmr_you) else peerName }

	// highlightedState is not a key, so a different holder passed in later is ignored until one of
	// the keys changes.
	val jumpToParent = remember(thread, parentId, listScope, pin) {
		JumpToParentAction(thread, parentId, listScope, pin, highlightedState)
	}
	// Only a postable, live message can be replied to: system rows and
	// ephemerals have no message a reply could reference.
	val canSwipe = !DmReply.isSystem(message) && Ephemeral.parse(message.text) == null &&
		canReply(client, peerKey, chatState, message)

	// Keyed on message so a recycled row never replies to its previous message; editingState and
	// draftState are not keys and are captured once.
	val reply = remember(client, peerKey, chatState, replyToState, message) {
		StartReplyAction(message, client, peerKey, chatState, editingState, draftState, replyToState)
	}

	DmSwipeToReply(
		canSwipe = canSwipe,
		onReply = reply,
		// A class can't stand in for a composable function type, so the row is invoked inside a lambda.
		content = { DmMessageContent(
			message,
			highlightedState,
			it,
			thread,
			parentId,
			peerName,
			myAddress,
			onPay,
			peerKey,
			delivery,
			read,
			peerPaynym,
			peerIsContact,
			client,
			onBack,
			parent,
			replyName,
			jumpToParent,
			seenTxs,
			context,
			walletsState,
			detailMineState,
			detailState,
			translationsState,
			trDownloadState,
			actionsForState,
			chatState,
		)() },
	)
}
