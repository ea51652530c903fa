/*
 * Keeps a persistent record of earlier send attempts, grouped by normalized destination address,
 * and supplies pure helpers that pick coins so a new send spends at least one input of each
 * earlier attempt still outstanding. The public methods that use storage lazily load the whole map
 * from SharedPreferences once. They change it under one lock and write it back synchronously after
 * each real change. The pure functions (noted, attemptsIn, dropped, encode, decode, need, forced,
 * missing) do the actual work and can be tested without a Context. A typical flow is attempts for
 * the destinations, then need against the wallet's unspent set, then forced or missing to choose
 * or check inputs.
 */
package com.dalvitor.pyblock.data.wallet

import android.content.Context

object ConflictGuard {
    private const val PREFS = "pyblock_conflict"
    private const val KEY = "attempts_v1"
    private const val PER_DEST = 20

    data class Attempt(val txid: String, val walletId: String, val inputs: Set<String>, val at: Long)

    private val lock = Any()
    @Volatile private var loaded = false
    private var byDest: Map<String, List<Attempt>> = emptyMap()

    /**
     * Normalizes an address or payment URI so variants share one key, e.g. "
     * bitcoin:BC1QX?amount=1 " becomes "bc1qx".
     */
    fun destKey(dest: String): String =
        dest.trim().removePrefix("bitcoin:").removePrefix("BITCOIN:")
            .substringBefore('?').filterNot { it.isWhitespace() }.lowercase()

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The flag is set before decoding, so unreadable stored data yields an empty map and is not
     * retried for the life of the process.
     */
    private fun ensureLoaded(ctx: Context) {
        synchronized(lock) {
            if (loaded) return
            loaded = true
            byDest = runCatching { decode(prefs(ctx).getString(KEY, null)) }.getOrDefault(emptyMap())
        }
    }

    private fun persist(ctx: Context) {
        // Called only while holding the lock, so writes reach storage in the same order as the
        // in-memory changes.
        prefs(ctx).edit().putString(KEY, encode(byDest)).commit()
    }

    fun note(ctx: Context, txid: String, walletId: String, inputs: Set<String>, dests: Set<String>) {
        synchronized(lock) {
            ensureLoaded(ctx)
            val next = noted(byDest, txid, walletId, inputs, dests, System.currentTimeMillis())
            // noted returns the very same map when there is nothing to record, so an identity
            // check is enough to skip the write.
            if (next === byDest) return
            byDest = next
            persist(ctx)
        }
    }

    fun attempts(ctx: Context, dests: Set<String>): List<Attempt> = synchronized(lock) {
        ensureLoaded(ctx)
        attemptsIn(byDest, dests)
    }

    fun clear(ctx: Context, dests: Set<String>) {
        synchronized(lock) {
            ensureLoaded(ctx)
            val keys = dests.map { destKey(it) }.toSet()
            if (keys.none { byDest.containsKey(it) }) return
            byDest = byDest - keys
            persist(ctx)
        }
    }

    fun drop(ctx: Context, txid: String) {
        synchronized(lock) {
            ensureLoaded(ctx)
            val next = dropped(byDest, txid)
            // dropped always builds a new map, so content equality is used to detect a no-op.
            if (next == byDest) return
            byDest = next
            persist(ctx)
        }
    }

    /**
     * Expects keys shaped "txid:vout" and shortens only txids longer than 8 characters; other keys
     * are returned unchanged.
     */
    fun coinLabel(key: String): String {
        val txid = key.substringBefore(':')
        val vout = key.substringAfter(':', "")
        return if (txid.length > 8) txid.take(8) + "" + vout else key
    }

    /** Чистая часть [note] без IO. */
    fun noted(
        map: Map<String, List<Attempt>>, txid: String, walletId: String,
        inputs: Set<String>, dests: Set<String>, now: Long,
    ): Map<String, List<Attempt>> {
        // Blank destinations are dropped, and addresses that normalize to the same key are
        // recorded once.
        val keys = dests.map { destKey(it) }.filter { it.isNotEmpty() }.distinct()
        if (inputs.isEmpty() || keys.isEmpty()) return map
        // Txid and inputs are lowercased so later matching in dropped, need and missing ignores
        // case.
        val a = Attempt(txid.lowercase(), walletId, inputs.map { it.lowercase() }.toSet(), now)
        val out = map.toMutableMap()
        // A resent txid replaces its older entry and moves to the end; each destination keeps only
        // its newest 20, so a 21st attempt evicts the oldest.
        keys.forEach { k ->
            out[k] = ((out[k] ?: emptyList()).filterNot { it.txid == a.txid } + a).takeLast(PER_DEST)
        }
        return out
    }

    /** Чистая часть [attempts]: union по destKey без дублей из-за нормализации адреса. */
    fun attemptsIn(map: Map<String, List<Attempt>>, dests: Set<String>): List<Attempt> =
        dests.map { destKey(it) }.flatMap { map[it] ?: emptyList() }.distinctBy { it.txid }

    /** Убирает attempt с этим txid из всех адресов; опустевшие адреса выпадают. */
    fun dropped(map: Map<String, List<Attempt>>, txid: String): Map<String, List<Attempt>> {
        val gone = txid.lowercase()
        val out = map.mapValues { (_, list) -> list.filterNot { it.txid == gone } }
            .filterValues { it.isNotEmpty() }
        return out
    }

    /** По строке на attempt: `dest \t txid \t walletId \t at \t in1,in2`. */
    fun encode(m: Map<String, List<Attempt>>): String =
        m.entries.joinToString("\n") { (dest, list) ->
            list.joinToString("\n") { a ->
                listOf(dest, a.txid, a.walletId, a.at.toString(), a.inputs.sorted().joinToString(","))
                    .joinToString("\t")
            }
        }

    /**
     * Lines without exactly five fields, or with a bad timestamp, empty dest, empty txid or no
     * inputs, are skipped rather than failing the whole load; an empty walletId is accepted.
     */
    fun decode(s: String?): Map<String, List<Attempt>> {
        if (s.isNullOrBlank()) return emptyMap()
        val out = LinkedHashMap<String, MutableList<Attempt>>()
        for (line in s.split('\n')) {
            val p = line.split('\t')
            if (p.size != 5) continue
            val inputs = p[4].split(',').filter { it.isNotEmpty() }.toSet()
            val at = p[3].toLongOrNull() ?: continue
            if (p[0].isEmpty() || p[1].isEmpty() || inputs.isEmpty()) continue
            out.getOrPut(p[0]) { mutableListOf() } += Attempt(p[1], p[2], inputs, at)
        }
        return out
    }

    /**
     * Для каждого attempt — его входы, ещё входящие в [unspent]; txid attempts без таких входов
     * идут во второй список.
     */
    fun need(attempts: List<Attempt>, unspent: Set<String>): Pair<List<Set<String>>, List<String>> {
        // For attempts with inputs {a:0, b:1} and {c:2} and unspent {B:1}, the result is ([{b:1}],
        // [txid of the second attempt]).
        val live = unspent.map { it.lowercase() }.toSet()
        val uncovered = ArrayList<Set<String>>()
        val forgotten = ArrayList<String>()
        for (a in attempts) {
            val hit = a.inputs.filter { it in live }.toSet()
            if (hit.isNotEmpty()) uncovered += hit else forgotten += a.txid
        }
        return uncovered to forgotten
    }

    /** Для каждого ещё не покрытого набора из [mustHit] берёт самый крупный выход из [available].
     *  null — покрыть нечем. */
    fun forced(mustHit: List<Set<String>>, available: Map<String, Long>): List<String>? {
        // Sets are handled in order, and a set already hit by an earlier pick adds nothing. For
        // example, with sets [{x,y},{y,z}] and values x=5, y=9, y is picked and the second set is
        // already covered, giving [y].
        val chosen = LinkedHashSet<String>()
        val avail = available.mapKeys { it.key.lowercase() }
        for (need in mustHit) {
            if (need.any { it in chosen }) continue
            val pick = need.filter { it in avail }.maxByOrNull { avail.getValue(it) } ?: return null
            chosen += pick
        }
        return chosen.toList()
    }

    /** Из [mustHit] те наборы, ни одного входа которых нет в [coins]. */
    fun missing(coins: Collection<String>, mustHit: List<Set<String>>): List<Set<String>> {
        // Returns every set with no input among the coins (compared case-insensitively); an empty
        // result means the chosen coins conflict with every tracked attempt.
        val avail = coins.map { it.lowercase() }.toSet()
        return mustHit.filterNot { it.any { i -> i in avail } }
    }

    /**
     * Result of looking up an earlier attempt's txid; asked maps a missing response to NO_ANSWER.
     */
    enum class Asked { GONE, LANDED, NO_ANSWER }

    /** Ответ эксплорера: нет ответа — NO_ANSWER, UNKNOWN — GONE, в мемпуле или подтверждён — LANDED. */
    fun asked(status: StuckSendPolicy.Explorer?): Asked = when (status) {
        null -> Asked.NO_ANSWER
        StuckSendPolicy.Explorer.UNKNOWN -> Asked.GONE
        StuckSendPolicy.Explorer.IN_MEMPOOL, StuckSendPolicy.Explorer.CONFIRMED -> Asked.LANDED
    }
}
