package com.dalvitor.pyblock.data.nostr

import android.content.Context
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.store.PayJoinReservations
import com.dalvitor.pyblock.data.wallet.PayJoinTx
import com.dalvitor.pyblock.data.wallet.RawTx
import com.dalvitor.pyblock.data.wallet.SpendAuthorization
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.pelrador.Transaction

/**
 * Collaborative sends (PayJoin) between two chat peers, spoken over gift-wrapped control DMs
 * (`pyblock:pj-…`, see [ChainTags.payjoinPrefix]):
 *
 *  1. the sender asks (`req`: amount, fee rate), holding its chosen coins;
 *  2. the receiver consents with one of its coins (`accept`: its address, the coin and the transaction that made it);
 *  3. the sender builds the plain transaction (kept as the fallback) and the joint one spending both parties'
 *     coins, signs its inputs and hands the joint one over (`psbt`);
 *  4. the receiver checks it is paid, signs its coin, broadcasts and tells the sender (`done`).
 *
 * Either side may `abort`. [NostrClient] wires the sender ([attach]) and hands every inbound part to [onMessage].
 */
object PayJoinCoordinator {
    /** A collaborative send in progress, on either side; [coins] are the coins this side put in. */
    data class Session(
        val id: String,
        val peer: String,
        val outbound: Boolean,
        val amountSats: Long,
        val feeRate: Long,
        val state: PayJoinState,
        val walletId: String? = null,
        val coins: List<String> = emptyList(),
        val address: String? = null,
        val original: String? = null,
    )

    /** A collaborative send the user may start with [peer] (the send sheet), for [amountSats] when known. */
    data class Draft(val peer: String, val amountSats: Long?)

    /** A request older than this (a backfilled DM) is not offered. */
    private const val REQUEST_TTL_S = 15 * 60L

    private val _sessions = MutableStateFlow<Map<String, Session>>(emptyMap())

    /** Every session of this run, by id. */
    val sessions: StateFlow<Map<String, Session>> = _sessions.asStateFlow()

    private val _draft = MutableStateFlow<Draft?>(null)

    /** The send the user is setting up, shown by the consent host's send sheet. */
    val draft: StateFlow<Draft?> = _draft.asStateFlow()

    @Volatile private var appCtx: Context? = null
    @Volatile private var sender: ((String, String) -> Unit)? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefix = ChainTags.payjoinPrefix(ChainTags.OWN)

    /** Wires the live control-DM sender of the running chat session. */
    fun attach(ctx: Context, send: (String, String) -> Unit) {
        appCtx = ctx.applicationContext
        sender = send
    }

    /** Opens the send sheet for a collaborative send to [peer]. */
    fun offer(peer: String, amountSats: Long?) {
        _draft.value = Draft(peer, amountSats)
    }

    /** Closes the send sheet; a session it started runs on. */
    fun closeDraft() {
        _draft.value = null
    }

    private fun put(s: Session) = _sessions.update { it + (s.id to s) }

    private fun send(peer: String, verb: String, id: String, vararg params: Pair<String, String>) {
        val q = params.joinToString("") { (k, v) -> "&$k=" + URLEncoder.encode(v, "UTF-8") }
        sender?.invoke(peer, "$prefix$verb?id=$id&c=${ChainTags.OWN}$q")
    }

    /** Ends [s] as [state] and lets its coins go. */
    private fun end(s: Session, state: PayJoinState) {
        PayJoinReservations.release(s.id)
        put(s.copy(state = state))
    }

    private fun abort(s: Session, reason: String) {
        send(s.peer, "abort", s.id, "reason" to reason)
        end(s, PayJoinState.Aborted(reason))
    }

    /**
     * Sender: asks [peer] to join a payment of [amt] sats at [feeRate] sat/vB from the [selected] coins of wallet
     * [wid] (or of the coins' wallet). Needs a PayJoin spend authorization; returns the session id, or null when
     * refused or not possible.
     */
    suspend fun startSend(
        tok: SpendAuthorization.Token?, peer: String, amt: ULong, feeRate: Long, selected: List<UtxoInfo>, wid: String?,
    ): String? {
        if (!SpendAuthorization.consume(tok, SpendAuthorization.Purpose.PAYJOIN) || sender == null) return null
        val walletId = wid ?: selected.firstOrNull()?.walletId ?: return null
        val keys = selected.map { it.key }
        if (peer.length != 64 || amt == 0uL || feeRate <= 0 || keys.isEmpty() || selected.any { it.walletId != walletId } ||
            keys.any { it in PayJoinReservations.allReserved }) return null
        val id = PayJoin.newSessionId()
        PayJoinReservations.reserve(id, keys)
        put(Session(id, peer, true, amt.toLong(), feeRate, PayJoinState.Requested, walletId, keys))
        send(peer, "req", id, "v" to PayJoin.VERSION.toString(), "amt" to amt.toString(), "fee" to feeRate.toString())
        return id
    }

    /**
     * Receiver: consents to [sessionId] with [coin] of wallet [walletId], to be paid at [address]. Needs a PayJoin
     * spend authorization; true when the consent went out.
     */
    suspend fun acceptInbound(
        tok: SpendAuthorization.Token?, sessionId: String, walletId: String, coin: PayJoinTx.ReceiverCoin, address: String,
    ): Boolean {
        if (!SpendAuthorization.consume(tok, SpendAuthorization.Purpose.PAYJOIN)) return false
        val s = _sessions.value[sessionId]?.takeIf { !it.outbound && it.state == PayJoinState.Requested } ?: return false
        val ctx = appCtx ?: return false
        if (coin.key in PayJoinReservations.allReserved) return false
        val coinTx = PayJoinTx.coinTx(ctx, walletId, coin) ?: return false
        PayJoinReservations.reserve(sessionId, listOf(coin.key))
        put(s.copy(state = PayJoinState.Addressed, walletId = walletId, coins = listOf(coin.key), address = address))
        send(s.peer, "accept", sessionId, "addr" to address, "coin" to coin.key, "tx" to coinTx)
        return true
    }

    /** Receiver: turns the offer [sessionId] down. */
    fun decline(sessionId: String) {
        _sessions.value[sessionId]?.takeIf { !it.outbound && it.state == PayJoinState.Requested }?.let { abort(it, "declined") }
    }

    /**
     * Sender, when the peer doesn't finish: broadcasts the plain payment to the receiver's address from the
     * session's own coins. Needs an on-chain spend authorization; returns the txid, or null when there is nothing
     * to broadcast (the peer never gave an address: the session is then called off).
     */
    suspend fun broadcastFallback(token: SpendAuthorization.Token?, sessionId: String?): String? {
        if (!SpendAuthorization.consume(token, SpendAuthorization.Purpose.ONCHAIN)) return null
        val s = sessionId?.let { _sessions.value[it] }?.takeIf { it.outbound && it.state !is PayJoinState.Broadcast } ?: return null
        val ctx = appCtx ?: return null
        val original = s.original ?: return null.also { if (!s.state.isTerminal) abort(s, "no_answer") }
        if (!s.state.isTerminal) send(s.peer, "abort", s.id, "reason" to "fallback")
        val txid = PayJoinTx.sendOriginal(ctx, s.walletId ?: return null, original)
        end(s, PayJoinState.Broadcast(txid))
        return txid
    }

    /** One inbound PayJoin part from [peer], written at [at] (seconds); [now] is the time it arrived. */
    fun onMessage(peer: String, text: String, at: Long, now: Long) {
        val t = text.trim()
        // A request this wallet won't take (another chain, an older version) is answered with its abort.
        ChainTags.payjoinRefusal(t)?.let { sender?.invoke(peer, it); return }
        if (ChainTags.payjoinNamespace(t) != ChainTags.BTC || ChainTags.payjoinChain(t) != ChainTags.BTC) return
        val verb = t.removePrefix(prefix).substringBefore('?')
        val q = ChainTags.query(t.substringAfter('?', ""))
        fun p(k: String) = q.firstOrNull { it.first == k }?.second
        val id = p("id") ?: return
        val s = _sessions.value[id]
        if (verb == "req") {
            val amt = p("amt")?.toLongOrNull() ?: return
            val fee = p("fee")?.toLongOrNull() ?: return
            if (s != null || amt <= 0 || fee <= 0 || now - at > REQUEST_TTL_S) return
            put(Session(id, peer, false, amt, fee, PayJoinState.Requested))
            return
        }
        if (s == null || s.peer != peer || s.state.isTerminal) return
        val ctx = appCtx ?: return
        when (verb) {
            "accept" -> if (s.outbound && s.state == PayJoinState.Requested) {
                val addr = p("addr") ?: return
                val coin = PayJoinTx.ReceiverCoin(p("coin") ?: return)
                val coinTx = p("tx") ?: return
                val next = s.copy(state = PayJoinState.Original, address = addr)
                put(next)
                scope.launch { propose(ctx, next, coin, coinTx) }
            }
            "psbt" -> if (!s.outbound && s.state == PayJoinState.Addressed) {
                val psbt = p("psbt") ?: return
                put(s.copy(state = PayJoinState.Proposal))
                scope.launch { finish(ctx, s, psbt) }
            }
            "done" -> if (s.outbound) {
                val hex = p("tx") ?: return
                val tx = ChainTags.hex(hex)?.let { runCatching { Transaction(it) }.getOrNull() } ?: return
                // The joint transaction must spend the coins this side put in.
                if (RawTx.parseHex(hex)?.inputs?.containsAll(s.coins) != true) return
                scope.launch {
                    runCatching { PayJoinTx.record(ctx, s.walletId!!, tx) }
                    end(s, PayJoinState.Broadcast(tx.computeTxid().toString()))
                }
            }
            "abort" -> end(s, PayJoinState.Aborted(p("reason") ?: ""))
        }
    }

    /** Sender: builds both transactions, keeps the plain one and hands the signed joint one to the receiver. */
    private suspend fun propose(ctx: Context, s: Session, coin: PayJoinTx.ReceiverCoin, coinTx: String) {
        val p = runCatching {
            PayJoinTx.propose(ctx, s.walletId!!, s.coins, s.address!!, s.amountSats, s.feeRate, coin, coinTx)
        }.getOrNull()
        if (p == null || p.extraFeeSats > PayJoin.MAX_ADDITIONAL_FEE_SATS) return abort(s, "proposal")
        var live = false
        _sessions.update { m ->
            val cur = m[s.id]
            live = cur?.state == PayJoinState.Original
            if (live) m + (s.id to cur!!.copy(original = p.originalPsbt)) else m
        }
        if (!live) return
        send(s.peer, "psbt", s.id, "psbt" to p.jointPsbt)
    }

    /** Receiver: signs its coin in the joint transaction, broadcasts it and tells the sender. */
    private suspend fun finish(ctx: Context, s: Session, psbt: String) {
        val coin = PayJoinTx.ReceiverCoin(s.coins.single())
        val tx = runCatching { PayJoinTx.countersign(ctx, s.walletId!!, psbt, coin, s.address!!, s.amountSats) }.getOrNull()
            ?: return abort(s, "proposal")
        val txid = runCatching { PayJoinTx.broadcast(ctx, s.walletId!!, tx) }.getOrElse { return abort(s, "broadcast") }
        send(s.peer, "done", s.id, "tx" to RawTx.hex(tx.serialize()))
        end(s, PayJoinState.Broadcast(txid))
    }
}
