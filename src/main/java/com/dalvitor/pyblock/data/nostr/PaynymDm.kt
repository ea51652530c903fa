package com.dalvitor.pyblock.data.nostr

import android.content.Context
import com.dalvitor.pyblock.data.crypto.PaymentCode
import kotlin.jvm.Volatile

/**
 * Live hookup of [PaynymPay] to the running Nostr session. It holds the two things a chat payment needs:
 *
 *  * the DM **sender**, handed to [PaynymPay.afterPaid] as its `dm`, so a payment can carry a hello and a
 *    stamped `pyblock:paid` receipt into the chat; and
 *  * the payment code → peer lookup, so a payment to a PayNym has a conversation to land in.
 *
 * Both are wired by [attach]; until then DMs are queued.
 */
object PaynymDm {

    /**
     * Both stay null until attach. Volatile lets afterPaid, which takes no lock, see the lookup
     * that attach set.
     */
    @Volatile private var sender: ((String, String) -> Unit)? = null
    @Volatile private var codeLookup: ((String) -> String?)? = null
    // A DM that fires before [attach] is queued, not dropped — a thrown send is swallowed, so without this
    // the DM would silently vanish.
    private val outbox = ArrayList<Pair<String, String>>()

    /** Wires the live sender and code lookup, then flushes whatever was queued before. */
    @Synchronized
    fun attach(send: (String, String) -> Unit, peerForCode: (String) -> String?) {
        // attach and send hold the same lock, so a send racing attach waits for the flush and
        // cannot overtake queued DMs.
        sender = send; codeLookup = peerForCode
        // Flush what queued before the session came up, in order, swallowing a failure like a live send.
        val pending = outbox.toList(); outbox.clear()
        for ((to, text) in pending) runCatching { send(to, text) }
    }

    /**
     * Send a DM — queued until [attach] if it fires early. The queue is capped so an early flood can't grow it
     * without bound.
     */
    @Synchronized
    fun send(peer: String, content: String) {
        val s = sender
        // Before attach, only the first 50 DMs are kept and later ones are dropped. After attach,
        // a failed send is swallowed and never retried.
        if (s == null) { if (outbox.size < 50) outbox.add(peer to content) } else runCatching { s(peer, content) }
    }

    /**
     * Keyed by peer. Once a peer is marked true, it gets no further hello, even after a restart.
     */
    const val INTRO_PREFS = "pyblock_paynym_hello_v2"
    fun introduced(ctx: Context, peer: String): Boolean =
        ctx.applicationContext.getSharedPreferences(INTRO_PREFS, Context.MODE_PRIVATE).getBoolean(peer, false)
    fun markIntroduced(ctx: Context, peer: String) {
        // apply() writes asynchronously, but a read through the same preferences sees the new
        // value at once.
        ctx.applicationContext.getSharedPreferences(INTRO_PREFS, Context.MODE_PRIVATE).edit().putBoolean(peer, true).apply()
    }

    /**
     * The screen's `dm` for [PaynymPay.afterPaid]: introduce ("hello") on first payment to a new PayNym, and
     * stamp the `pyblock:paid` receipt when [receipt] is on.
     */
    fun afterPaid(ctx: Context, code: String, contactPeer: String?, txid: String, sats: Long, receipt: Boolean) {
        // The share switch gates the common exit, so nothing leaves the device for a paid send when it is
        // off — no receipt and no hello. An unreadable setting counts as off.
        val shareInChat = runCatching { Nostr.shareReceiveInChat(ctx) }.getOrDefault(false)
        if (!shareInChat) return
        // A known contact pays into its chat; otherwise the code is looked up offline.
        val route = PaynymPay.route(code, contactPeer) { codeLookup?.invoke(it) }
        // With no chat to land in, a direct payment sends no DM at all.
        val chat = route as? PaynymPay.Route.Chat ?: return
        PaynymPay.afterPaid(
            peer = chat.peer, txid = txid, sats = sats,
            myCode = runCatching { PaymentCode.myCode(ctx) }.getOrNull(),
            // `receipt` still governs whether THIS payment is stamped; the switch above already
            // decided that sharing is on, so pass true into the inner gate.
            receipt = receipt, shareInChat = true,
            introduced = { introduced(ctx, it) }, markIntroduced = { markIntroduced(ctx, it) },
            dm = { to, text -> send(to, text) },
        )
    }
}
