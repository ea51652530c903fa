package com.dalvitor.pyblock.data.wallet

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.data.mesh.MeshTxOutbox
import com.dalvitor.pyblock.data.store.LocaleStore
import com.dalvitor.pyblock.data.util.Bech32
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import org.pelrador.Address
import org.pelrador.Amount
import org.pelrador.BlockHash
import org.pelrador.CbfBuilder
import org.pelrador.CbfClient
import org.pelrador.ChainPosition
import org.pelrador.Descriptor
import org.pelrador.EvictedTx
import org.pelrador.FeeRate
import org.pelrador.HeaderCheckpoint
import org.pelrador.Info
import org.pelrador.KeychainKind
import org.pelrador.LocalOutput
import org.pelrador.Network
import org.pelrador.NetworkKind
import org.pelrador.Persister
import org.pelrador.Psbt
import org.pelrador.ScanType
import org.pelrador.Transaction
import org.pelrador.TxBuilder
import org.pelrador.UnconfirmedTx
import org.pelrador.Wallet

/**
 * One wallet's compact block filter node: a BDK wallet over the wallet's single key (watching with its public key,
 * signing with its WIF when the store hands it out), kept in sync by a light client from the wallet's birthday
 * checkpoint. The screens read its state; sends are built, signed and broadcast through it.
 */
class BdkNode internal constructor(internal val appCtx: Context, val meta: VanityWallet) {
    /** What a send would do, built but not broadcast: its fee, the coins it spends, what the destination gets. */
    data class SendPreview(val feeSats: Long, val inputKeys: List<String>, val recipientSats: Long, val psbtB64: String)

    /** Where a transaction stands for this wallet. */
    data class TxConf(val confirmed: Boolean, val height: Int?, val confirmations: Int)

    /** A transaction of the wallet as the history shows it; [net] is received less sent. */
    @Serializable
    data class ActivityTx(
        val txid: String,
        val sent: Long,
        val received: Long,
        val net: Long,
        val confirmed: Boolean,
        val height: Int?,
        val timestamp: Long,
    )

    /** Whether the node reached the chain tip and scanned it. */
    var synced by mutableStateOf(false); private set
    /** Share of the compact filters scanned so far, 0..1. */
    var filtersPct by mutableFloatStateOf(0f); private set
    /** The chain tip the node reached. */
    var tipHeight by mutableIntStateOf(meta.cachedTip); private set
    /** Confirmed (and matured) balance. */
    var balanceSats by mutableLongStateOf(0L); private set
    /** Unconfirmed incoming amount from others. */
    var pendingSats by mutableLongStateOf(0L); private set
    /** Whether the node's client is running. */
    var running by mutableStateOf(false); private set
    /** Whether the node has a peer to broadcast to. */
    var canBroadcast by mutableStateOf(false); private set
    /** Bumped whenever the wallet's transactions change, for views that cache them. */
    var txCacheVersion by mutableIntStateOf(0); private set
    /** Each transaction of the wallet by lowercased txid. */
    var txStatus by mutableStateOf<Map<String, TxConf>>(emptyMap()); private set
    /** What the node is doing while it syncs ("connecting", "headers", "filters"), "idle" otherwise. */
    var status by mutableStateOf("idle"); private set

    internal var bdk: Wallet? = null
    internal val walletMutex = Mutex()
    private var client: CbfClient? = null
    private var scope: CoroutineScope? = null
    private var tipHash: String? = null

    internal fun t(id: Int, vararg a: Any): String = LocaleStore.str(appCtx, id, *a)

    /** Opens the wallet and starts its node; does nothing while it runs. */
    @Synchronized
    fun start() {
        if (scope != null) return
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s
        running = true
        status = "connecting"
        s.launch {
            runCatching { open() }.onFailure { Log.w(LOG, "open failed: ${it.javaClass.simpleName}"); stop(); return@launch }
            val wallet = bdk ?: return@launch
            val cp = CbfCheckpoints.forBirthday(meta.birthday)
            val parts = CbfBuilder()
                .dataDir(File(appCtx.filesDir, "cbf/${meta.id}").path)
                .scanType(ScanType.Recovery(0u, HeaderCheckpoint(cp.height.toUInt(), BlockHash.fromString(cp.hash))))
                .build(wallet)
            if (!adopt(s, parts.client)) { runCatching { parts.client.shutdown() }; return@launch }
            Thread({ runCatching { parts.node.run() } }, "cbf-${meta.id.take(8)}").apply { isDaemon = true }.start()
            s.launch { while (isActive) onInfo(parts.client.nextInfo()) }
            s.launch { while (isActive) Log.i(LOG, "warning: ${parts.client.nextWarning()}") }
            s.launch { while (isActive) { runCatching { checkStuck() }; delay(STUCK_CHECK_MS) } }
            while (isActive) {
                val update = parts.client.update()
                val before = txStatus
                walletMutex.withLock { wallet.applyUpdate(update) }
                refresh()
                // The toast when money arrives or confirms; the node's first update only arms it.
                val incoming = activity().filter { it.net > 0 }
                WalletEvents.incoming(meta.id, incoming.filter { it.txid.lowercase() !in before }.sumOf { it.net },
                    incoming.filter { it.confirmed && before[it.txid.lowercase()]?.confirmed == false }.sumOf { it.net })
                synced = true
                filtersPct = 1f
                status = "idle"
            }
        }
    }

    /** Stops the node; the wallet's state stays readable. */
    @Synchronized
    fun stop() {
        // The loops go first: a client shut down under them would throw NodeStopped out of their coroutines.
        scope?.cancel()
        scope = null
        runCatching { client?.shutdown() }
        client = null
        running = false
        canBroadcast = false
        status = "idle"
    }

    /** Takes [c] as the node's client while [s] is still the running scope; false once the node was stopped. */
    @Synchronized
    private fun adopt(s: CoroutineScope, c: CbfClient): Boolean {
        if (scope !== s) return false
        client = c
        return true
    }

    private fun onInfo(i: Info) {
        when (i) {
            is Info.ConnectionsMet -> { canBroadcast = true; if (!synced) status = "headers" }
            is Info.Progress -> {
                tipHeight = maxOf(tipHeight, i.chainHeight.toInt()); filtersPct = i.filtersDownloadedPercent / 100f
                if (!synced) status = "filters"
            }
            else -> Unit
        }
    }

    /** The wallet over the public key; the key form comes from the stored WIF or the recorded public key. */
    private suspend fun open() = walletMutex.withLock {
        if (bdk != null) return@withLock
        val pub = meta.loaderPubkeyHex ?: WalletStore.wif(appCtx, meta.id)?.let { wif ->
            VanityCrypto.decodeWif(wif)?.let { (k, c) -> if (c) VanityCrypto.compressedPubkey(k) else VanityCrypto.uncompressedPubkey(k) }
                ?.joinToString("") { "%02x".format(it) }
        } ?: throw IllegalStateException(t(R.string.bdk_err_not_open))
        bdk = Wallet.createSingle(Descriptor("pkh($pub)", NetworkKind.MAIN), Network.BITCOIN, Persister.newInMemory())
    }

    /** Re-reads balance and transactions after a change. */
    private suspend fun refresh() {
        val wallet = bdk ?: return
        walletMutex.withLock {
            val tip = wallet.latestCheckpoint()
            tipHeight = maxOf(tipHeight, tip.height.toInt())
            tipHash = tip.hash.toString()
            val b = wallet.balance()
            balanceSats = (b.confirmed.toSat() + b.immature.toSat()).toLong()
            val txs = activity(wallet)
            WalletActivityCache.put(appCtx, meta.id, txs)
            pendingSats = txs.filter { !it.confirmed && it.sent == 0L }.sumOf { it.received }
            txStatus = wallet.transactions().associate { c ->
                val h = (c.chainPosition as? ChainPosition.Confirmed)?.confirmationBlockTime?.blockId?.height?.toInt()
                c.transaction.computeTxid().toString().lowercase() to
                    TxConf(h != null, h, if (h == null) 0 else CoinMaturity.confirmations(h, tipHeight))
            }
        }
        txCacheVersion++
        WalletStore.updateTip(appCtx, meta.id, tipHeight)
    }

    private fun activity(wallet: Wallet): List<ActivityTx> = wallet.transactions().map { c ->
        val sr = wallet.sentAndReceived(c.transaction)
        val sent = sr.sent.toSat().toLong()
        val received = sr.received.toSat().toLong()
        when (val p = c.chainPosition) {
            is ChainPosition.Confirmed -> ActivityTx(c.transaction.computeTxid().toString(), sent, received, received - sent, true,
                p.confirmationBlockTime.blockId.height.toInt(), p.confirmationBlockTime.confirmationTime.toLong())
            is ChainPosition.Unconfirmed -> ActivityTx(c.transaction.computeTxid().toString(), sent, received, received - sent, false,
                null, p.timestamp?.toLong() ?: 0L)
        }
    }

    /** The wallet's transactions, newest first. */
    suspend fun activity(): List<ActivityTx> = bdk?.let { w -> walletMutex.withLock { activity(w) } } ?: emptyList()

    /** The tip the node reached, as (height, block hash); null before the first sync. */
    suspend fun latestBlock(): Pair<Int, String>? = tipHash?.let { tipHeight to it }

    /** Where transaction [txid] stands, or null when the wallet doesn't know it. */
    fun confStatus(txid: String): TxConf? = txStatus[txid.lowercase()]

    /** The wallet's unspent coins. */
    fun unspentOutputs(): List<UtxoInfo> {
        val wallet = bdk ?: return emptyList()
        val coinbase = wallet.transactions().filter { it.transaction.isCoinbase() }.map { it.transaction.computeTxid().toString() }.toSet()
        return wallet.listUnspent().map { u -> utxo(u, u.outpoint.txid.toString() in coinbase) }
    }

    private fun utxo(u: LocalOutput, isCoinbase: Boolean): UtxoInfo {
        val txid = u.outpoint.txid.toString()
        val key = "$txid:${u.outpoint.vout}"
        val height = (u.chainPosition as? ChainPosition.Confirmed)?.confirmationBlockTime?.blockId?.height?.toInt()
        return UtxoInfo(key, txid, u.outpoint.vout.toInt(), u.txout.value.toSat().toLong(), meta.id, meta.address,
            if (height == null) 0 else CoinMaturity.confirmations(height, tipHeight), isCoinbase,
            CoinMaturity.isImmature(isCoinbase, height, tipHeight), UtxoMetaStore.label(appCtx, key), key in UtxoMetaStore.frozenKeys(appCtx), meta.label)
    }

    /** Unconfirmed change of the wallet's own sends. */
    fun changePendingSats(): Long = bdk?.let { w -> activity(w).filter { !it.confirmed && it.sent > 0 }.sumOf { it.received } } ?: 0L

    /** The wallet's receiving address as the node derives it. */
    fun firstReceiveAddress(): String? = bdk?.peekAddress(KeychainKind.EXTERNAL, 0u)?.address?.toString()

    /** The keys (`txid:vout`) of the wallet's coinbase coins that are not yet spendable. */
    internal fun immatureKeys(wallet: Wallet): Set<String> {
        val coinbase = wallet.transactions().filter { it.transaction.isCoinbase() }.map { it.transaction.computeTxid().toString() }.toSet()
        return wallet.listUnspent().map { utxo(it, it.outpoint.txid.toString() in coinbase) }.filter { it.immature }.map { it.key }.toSet()
    }

    /**
     * The earlier sends to [dests] that were marked failed and that a new send must conflict with, so only one of them
     * can land. Refuses when one of them has landed after all, when it came from another wallet, and, [strict], when
     * the explorers can't tell.
     */
    internal suspend fun reuseRequirement(dests: Set<String>, strict: Boolean): List<ConflictGuard.Attempt> =
        ConflictGuard.attempts(appCtx, dests).filter { a ->
            // Settled: the wallet saw it confirmed.
            if (confStatus(a.txid)?.confirmed == true) { ConflictGuard.drop(appCtx, a.txid); return@filter false }
            when (ConflictGuard.asked(StuckSendPolicy.combine(PublicBroadcast.statuses(a.txid)))) {
                ConflictGuard.Asked.LANDED -> throw IllegalStateException(t(R.string.send_err_earlier_landed))
                ConflictGuard.Asked.NO_ANSWER -> if (strict) throw IllegalStateException(t(R.string.send_err_still_checking))
                ConflictGuard.Asked.GONE -> Unit
            }
            if (a.walletId != meta.id) throw IllegalStateException(t(R.string.send_err_reuse_other_wallet))
            true
        }

    /** The refusal of a send that spends none of the earlier send's coins [mustHit]. */
    private fun mustReuse(mustHit: List<Set<String>>) =
        IllegalStateException(t(R.string.send_err_must_reuse, mustHit.flatten().joinToString { ConflictGuard.coinLabel(it) }))

    /**
     * The unsigned send: [sats] to [destination] at [feeRate] sat/vB, or everything ([sendMax]); from [selected]
     * coins when given, never from [frozen] or [immature] ones, and spending a coin of each earlier send in [reuse].
     * Paying this wallet's own address drains the chosen coins to it rather than making change to the same script.
     */
    internal fun buildSendPsbt(
        wallet: Wallet, utxos: List<LocalOutput>, destination: Address, sats: Long, feeRate: Long, sendMax: Boolean,
        selected: Set<String>?, frozen: Set<String>, immature: Set<String>, reuse: List<ConflictGuard.Attempt>,
    ): Psbt {
        fun key(u: LocalOutput) = "${u.outpoint.txid}:${u.outpoint.vout}"
        val blocked = CoinMaturity.locked(utxos.map(::key), frozen, immature)
        var b = TxBuilder().feeRate(FeeRate.fromSatPerVb(feeRate.toULong())).unspendable(utxos.filter { key(it) in blocked }.map { it.outpoint })
        val (mustHit, gone) = ConflictGuard.need(reuse, utxos.map(::key).toSet())
        gone.forEach { ConflictGuard.drop(appCtx, it) }
        if (selected != null) {
            when (CoinMaturity.refusal(selected, frozen, immature)) {
                CoinMaturity.Refusal.FROZEN -> throw IllegalArgumentException(t(R.string.bdk_err_frozen_selected))
                CoinMaturity.Refusal.IMMATURE -> throw IllegalArgumentException(t(R.string.send_err_immature))
                null -> Unit
            }
            if (ConflictGuard.missing(selected, mustHit).isNotEmpty()) throw mustReuse(mustHit)
            b = b.addUtxos(utxos.filter { key(it) in selected }.map { it.outpoint }).manuallySelectedOnly()
        } else if (mustHit.isNotEmpty()) {
            val forced = ConflictGuard.forced(mustHit, utxos.filter { key(it) !in blocked }.associate { key(it) to it.txout.value.toSat().toLong() })
                ?: throw mustReuse(mustHit)
            b = b.addUtxos(utxos.filter { key(it) in forced }.map { it.outpoint })
        }
        b = if (sendMax || destination.toString() == meta.address) {
            (if (selected == null) b.drainWallet() else b).drainTo(destination.scriptPubkey())
        } else b.addRecipient(destination.scriptPubkey(), Amount.fromSat(sats.toULong()))
        return b.finish(wallet)
    }

    /** Refuses a fee above the absolute cap, or, for a send-max, above its share of the coins spent. */
    internal fun checkFeeCap(fee: Long, chosenValue: Long, sendMax: Boolean, sats: Long) {
        if (fee > FeeCaps.MAX_FEE_SATS) throw IllegalStateException(t(R.string.bdk_err_fee_cap, fee, FeeCaps.MAX_FEE_SATS))
        val share = chosenValue / FeeCaps.MAX_SWEEP_FEE_SHARE
        if (sendMax && fee > share) throw IllegalStateException(t(R.string.bdk_err_fee_sweep, fee, share))
    }

    /**
     * Previews a send of [sats] to [to] at [satVb] sat/vB from [fundingKeys] (or any coins); [paymentCode] is the
     * payee's payment code when [to] was derived from it.
     */
    suspend fun previewSend(to: String, sats: Long, satVb: Long, sendMax: Boolean, fundingKeys: List<String>?, paymentCode: String?): SendPreview {
        open()
        return previewSendBody(to, paymentCode, sats, satVb, sendMax, fundingKeys)
    }

    /**
     * Signs the previewed [psbtB64] with the wallet's key, broadcasts it through the explorers and records it as
     * pending. Returns the txid; throws [PublicBroadcast.RejectedException] when refused and
     * [PublicBroadcast.UncertainException] when no explorer answered.
     */
    suspend fun send(psbtB64: String): String {
        val wallet = bdk ?: throw IllegalStateException(t(R.string.bdk_err_not_open))
        val wif = WalletStore.wif(appCtx, meta.id) ?: throw IllegalStateException(t(R.string.bdk_err_not_open))
        val signer = Wallet.createSingle(Descriptor("pkh($wif)", NetworkKind.MAIN), Network.BITCOIN, Persister.newInMemory())
        val psbt = Psbt(psbtB64)
        // Before anything is signed: every input is this wallet's own coin, by its previous transaction; the fee is capped.
        try {
            PsbtPrevoutGuard.checkFeeCap(AirGapSigner.verify(psbt, setOf(AirGapSigner.scriptHex(meta.address))), FeeCaps.MAX_FEE_SATS)
        } catch (e: PsbtPrevoutGuard.GuardException) {
            throw IllegalStateException(t(if (e.fail == PsbtPrevoutGuard.Fail.FEE_CAP) R.string.bdk_err_fee_cap_psbt else R.string.bdk_err_inputs_mismatch))
        }
        // An earlier send to the same destination that was not seen through: this one must spend one of its coins.
        val unsigned = psbt.extractTx()
        val dests = destinations(unsigned).toSet()
        val mustHit = reuseRequirement(dests, true).map { it.inputs }
        if (ConflictGuard.missing(unsigned.input().map { "${it.previousOutput.txid}:${it.previousOutput.vout}" }, mustHit).isNotEmpty()) throw mustReuse(mustHit)
        signer.sign(psbt, null)
        val tx = psbt.finalize().takeIf { it.couldFinalize }?.psbt?.extractTx() ?: throw IllegalStateException(t(R.string.bdk_err_fee_verify))
        val txid = tx.computeTxid().toString()
        when (val o = PublicBroadcast.submit(PublicBroadcast.hex(tx.serialize()))) {
            is PublicBroadcast.Outcome.Rejected -> throw PublicBroadcast.RejectedException(o.reason)
            PublicBroadcast.Outcome.Unreachable -> {
                // The peer may still carry it; else the mesh, when it is on.
                runCatching { client?.broadcast(tx) }.getOrNull() ?: throw (
                    if (MeshTxOutbox.holdIfMesh(appCtx, txid, PublicBroadcast.hex(tx.serialize()), destinations(tx))) PublicBroadcast.HeldForMeshException(txid)
                    else PublicBroadcast.UncertainException(txid))
            }
            PublicBroadcast.Outcome.Accepted -> Unit
        }
        record(tx)
        // The earlier sends to these destinations can't land now that this one spends their coins.
        ConflictGuard.clear(appCtx, dests)
        return txid
    }

    /** The addresses [tx] pays other than this wallet's own (P2PKH, P2SH, segwit); the mesh routes by them. */
    private fun destinations(tx: Transaction): List<String> = tx.output().mapNotNull { o ->
        val s = o.scriptPubkey.toBytes()
        fun b58(v: Int, from: Int) = VanityCrypto.base58CheckEncode(byteArrayOf(v.toByte()) + s.copyOfRange(from, from + 20))
        when {
            s.size == 25 && s[0] == 0x76.toByte() && s[1] == 0xa9.toByte() && s[2] == 0x14.toByte() -> b58(0x00, 3)
            s.size == 23 && s[0] == 0xa9.toByte() && s[1] == 0x14.toByte() -> b58(0x05, 2)
            s.size >= 4 && (s[0] == 0.toByte() || s[0] in 0x51..0x60) && s[1].toInt() == s.size - 2 ->
                Bech32.encodeSegwit("bc", if (s[0] == 0.toByte()) 0 else s[0] - 0x50, s.copyOfRange(2, s.size))
            else -> null
        }
    }.filter { it != meta.address }

    /**
     * Sends the PayNym notification to [peer] at [rate] sat/vB: dust to its notification address and this
     * device's payment code, blinded, in an OP_RETURN, from one coin outside [exclude] (the coins the payment
     * will spend). Throws [NoNotificationCoin] when no such coin is left. Returns the txid.
     */
    suspend fun sendNotification(auth: SpendAuthorization.Token, peer: String, rate: Long, exclude: Set<String>? = null): String {
        SpendAuthorization.require(auth, SpendAuthorization.Purpose.ONCHAIN)
        val notifyAddress = PaymentCode.notificationAddress(peer) ?: throw IllegalArgumentException(t(R.string.pnymc_invalid_code))
        val key = WalletStore.wif(appCtx, meta.id)?.let { VanityCrypto.decodeWif(it)?.first }
            ?: throw IllegalStateException(t(R.string.bdk_err_not_open))
        open()
        val psbt = walletMutex.withLock {
            val wallet = bdk ?: throw IllegalStateException(t(R.string.bdk_err_not_open))
            val blocked = UtxoMetaStore.frozenKeys(appCtx) + immatureKeys(wallet) + exclude.orEmpty()
            // The one input is the designated input whose key and outpoint blind the payload.
            val coin = wallet.listUnspent().filter { "${it.outpoint.txid}:${it.outpoint.vout}" !in blocked }
                .maxByOrNull { it.txout.value.toSat() } ?: throw NoNotificationCoin(t(R.string.bdk_err_no_notif_coin))
            val outpoint = coin.outpoint.txid.toString().chunked(2).map { it.toInt(16).toByte() }.reversed().toByteArray() +
                ByteArray(4) { (coin.outpoint.vout.toLong() shr (8 * it)).toByte() }
            val payload = PaymentCode.notificationPayload(appCtx, peer, key, outpoint)
                ?: throw IllegalStateException(t(R.string.pnym_id_locked))
            TxBuilder().feeRate(FeeRate.fromSatPerVb(rate.toULong())).addUtxos(listOf(coin.outpoint)).manuallySelectedOnly()
                .addRecipient(Address(notifyAddress, Network.BITCOIN).scriptPubkey(), Amount.fromSat(546u))
                .addData(payload).finish(wallet)
        }
        return send(psbt.serialize())
    }

    /** The raw transactions of this phone's failed sends, by txid, to send again. */
    private fun raws() = appCtx.getSharedPreferences("pyblock_send_raw", Context.MODE_PRIVATE)

    /**
     * The stuck-send check: each unconfirmed send of this wallet that no explorer has recognised for the grace time
     * is marked failed, its raw kept, its coins noted for the next send to the same destination, and it is evicted.
     */
    private suspend fun checkStuck() {
        val wallet = bdk ?: return
        val sends = walletMutex.withLock {
            wallet.transactions().filter { it.chainPosition is ChainPosition.Unconfirmed && wallet.sentAndReceived(it.transaction).sent.toSat() > 0u }
        }
        for (c in sends) {
            val txid = c.transaction.computeTxid()
            val now = System.currentTimeMillis()
            val id = txid.toString()
            when (val d = StuckSendPolicy.decide(StuckSendPolicy.combine(PublicBroadcast.statuses(id)), SendStatusStore.unknownSince(appCtx, id), now)) {
                StuckSendPolicy.Decision.Known -> SendStatusStore.clearUnknown(appCtx, id)
                is StuckSendPolicy.Decision.StartClock -> SendStatusStore.setUnknownSince(appCtx, id, d.sinceMs)
                StuckSendPolicy.Decision.Wait -> Unit
                StuckSendPolicy.Decision.Evict -> {
                    val net = walletMutex.withLock { wallet.sentAndReceived(c.transaction).let { it.received.toSat().toLong() - it.sent.toSat().toLong() } }
                    raws().edit().putString(id, PublicBroadcast.hex(c.transaction.serialize())).apply()
                    ConflictGuard.note(appCtx, id, meta.id, c.transaction.input().map { "${it.previousOutput.txid}:${it.previousOutput.vout}" }.toSet(),
                        destinations(c.transaction).toSet())
                    SendStatusStore.markFailed(appCtx, SendStatusStore.Failed(id, meta.id, net, SendStatusStore.Reason.NEVER_SEEN, now / 1000, tipHeight))
                    walletMutex.withLock { wallet.applyEvictedTxs(listOf(EvictedTx(txid, (now / 1000).toULong()))) }
                    refresh()
                }
            }
        }
    }

    /** Sends the failed send [txid] again from its recorded raw; returns what came of it, for the user. */
    suspend fun rebroadcast(txid: String): String {
        val raw = raws().getString(txid, null) ?: return t(R.string.addr_rebroadcast_none)
        val outcome = PublicBroadcast.submit(raw)
        when (StuckSendPolicy.afterRebroadcast(outcome)) {
            StuckSendPolicy.Last.KEEP -> {
                SendStatusStore.clearFailed(appCtx, txid)
                record(Transaction(raw.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
            }
            StuckSendPolicy.Last.RELEASE -> raws().edit().remove(txid).apply()
            StuckSendPolicy.Last.WAIT -> Unit
        }
        return when (outcome) {
            PublicBroadcast.Outcome.Accepted -> t(R.string.pending_sending)
            is PublicBroadcast.Outcome.Rejected -> t(R.string.addr_rebroadcast_result, RejectText.text(appCtx, outcome.reason))
            PublicBroadcast.Outcome.Unreachable -> t(R.string.addr_rebroadcast_pending)
        }
    }

    /** Lets the failed send [txid] go: no longer shown, nothing kept to send again. */
    fun discard(txid: String) {
        SendStatusStore.clearFailed(appCtx, txid)
        raws().edit().remove(txid).apply()
    }

    /** Takes a broadcast transaction into the wallet as unconfirmed. */
    internal suspend fun record(tx: Transaction) {
        val wallet = bdk ?: return
        walletMutex.withLock { wallet.applyUnconfirmedTxs(listOf(UnconfirmedTx(tx, (System.currentTimeMillis() / 1000).toULong()))) }
        refresh()
    }
}
