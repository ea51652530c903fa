package com.dalvitor.pyblock.data.wallet

import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong

/**
 * In-app notifications: a mailbox of live top-of-screen toasts, shown one at a time. Fired for
 * payments received / confirmed, coinbase coins maturing and sends that were not sent. Each
 * source arms silently on its first observation so cold starts never replay outcomes. Every
 * post fires its own haptic + sound.
 */
object WalletEvents {
    sealed class Kind(val sats: Long) {
        class Received(sats: Long) : Kind(sats)
        class Confirmed(sats: Long) : Kind(sats)

        /** Coinbase sats that have become spendable; diffed via [coins]. */
        class Matured(sats: Long) : Kind(sats)
        class NotSent(sats: Long) : Kind(sats)
    }

    data class Event(val id: Long, val kind: Kind) {
        val glyph: String
            get() = when (kind) {
                is Kind.Received -> "↓"
                is Kind.Confirmed -> "✓"
                is Kind.Matured -> "◈"
                is Kind.NotSent -> "↺"
            }
    }

    private val _current = MutableStateFlow<Event?>(null)
    val current: StateFlow<Event?> = _current.asStateFlow()

    private val queue = ArrayDeque<Event>()
    private var draining = false
    private val ids = AtomicLong(0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val armed = HashSet<String>()
    private var immatureKnown: Set<String>? = null
    private var knownNotSent: Set<String>? = null

    fun post(kind: Kind) {
        if (kind.sats <= 0) return
        // The queue and the draining flag are touched only on the main dispatcher, so post can be
        // called from any thread.
        scope.launch {
            when (kind) {
                is Kind.Received -> {
                    Haptics.received()
                    Sfx.received()
                }

                is Kind.Confirmed -> {
                    Haptics.blip()
                    Sfx.blip()
                }

                is Kind.Matured -> {
                    Haptics.powerUp()
                    Sfx.powerUp()
                }

                is Kind.NotSent -> {
                    Haptics.warning()
                    Sfx.error()
                }
            }
            queue.addLast(Event(ids.incrementAndGet(), kind))
            drain()
        }
    }

    /** Shows queued events one at a time: 3 s on screen, then a 300 ms gap. */
    private fun drain() {
        // Only one drain loop runs at a time; events appended while it runs are picked up because
        // the loop rechecks the queue before exiting.
        if (draining) return
        draining = true
        scope.launch {
            while (queue.isNotEmpty()) {
                val next = queue.removeFirst()
                _current.value = next
                delay(3_000)
                // Ids are unique, so equality means this event is still showing and the field is
                // cleared only then.
                if (_current.value == next) _current.value = null
                delay(300)
            }
            draining = false
        }
    }

    /** First call per wallet arms silently. */
    @Synchronized
    fun incoming(walletId: String, receivedSats: Long, confirmedSats: Long) {
        // add returns true only on the first call for this wallet.
        if (armed.add(walletId)) return
        if (receivedSats > 0) post(Kind.Received(receivedSats))
        if (confirmedSats > 0) post(Kind.Confirmed(confirmedSats))
    }

    /** Toasts outgoing sends newly reported as failed; first observed set arms silently, like
     * [incoming]. */
    @Synchronized
    fun notSent(failed: Map<String, SendStatusStore.Failed>) {
        val known = knownNotSent
        // The snapshot is replaced before the early return, so the first call only arms, and later
        // calls diff against the previous keys.
        knownNotSent = failed.keys
        if (known == null) return
        // Only negative nets count, and the amounts are summed into one toast: nets of -1500 and
        // -500 post 2000.
        val lost = failed.values.filter { it.txid !in known && it.net < 0 }
        val sats = lost.sumOf { -it.net }
        if (sats > 0) post(Kind.NotSent(sats))
    }

    /** Toast when coinbase coins that were still immature in an earlier cycle have matured —
     * they're spendable now. The first observed set arms silently so cold starts never replay
     * outcomes. */
    @Synchronized
    fun coins(all: List<UtxoInfo>) {
        val known = immatureKnown
        // This cycle's immature set is saved before diffing, so known holds coins that were
        // immature in the previous call.
        immatureKnown = all.filter { it.immature }.mapTo(HashSet()) { it.key }
        known ?: return
        val matured = all.filter {
            it.isCoinbase && !it.immature && it.key in known && it.confirmations <= 106
        }.sumOf { it.valueSats }
        if (matured > 0) post(Kind.Matured(matured))
    }
}
