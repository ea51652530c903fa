package com.dalvitor.pyblock.data.nostr

import android.content.Context
import android.content.SharedPreferences
import com.dalvitor.pyblock.data.crypto.DmRatchet
import com.dalvitor.pyblock.data.store.SecurePrefs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

object DmFs {
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()

    private const val MAX_EKS_PER_PEER = 64

    private const val ρ_INTERVAL = 7 * 86400L         // weekly

    class Book(
        val sessions: MutableList<Session>,
        val eks: MutableList<String>,
        var lin: String? = null,
    )
    class Kept(
        val sessions: List<Session>,
        val gone: List<Gone>,
        val lin: String?,
        val extraSlot: Boolean,
    )

    enum class SendPlan {
        USE,
        NEW_SESSION,
        PLAIN,
    }

    fun sessionFromJson(o: JsonObject): Session? = try {
        val epk = o["ik"]?.jsonPrimitive?.content?.let {
            // When ik is present, ek and spk are required; a missing one throws and the session is
            // dropped.
            Triple(it, o["ek"]!!.jsonPrimitive.content, o["spk"]!!.jsonPrimitive.content)
        }
        val state = DmRatchet.fromJson(o["st"]!!.jsonObject)
        val ans = o["ans"]!!.jsonPrimitive.boolean
        val at = o["at"]!!.jsonPrimitive.long
        Session(
            state, epk, ans, at,
            o["ek0"]?.jsonPrimitive?.content,
            when {
                // A present pspk key wins over spk0, and both win over the spk from the ik triple.
                o.containsKey("pspk") -> o["pspk"]?.jsonPrimitive?.content
                o.containsKey("spk0") -> o["spk0"]?.jsonPrimitive?.content
                else -> epk?.third
            },
            o["rx"]?.jsonPrimitive?.long ?: if (ans) at else 0L,
            o["born"]?.jsonPrimitive?.long ?: 0L,
            o["ska"]?.jsonObject?.mapValues { it.value.jsonPrimitive.long }
                ?.toMutableMap() ?: mutableMapOf(),
        ).also { orderSkipped(it) }
    } catch (e: Throwable) { null }

    private fun sec(ctx: Context) =
        SecurePrefs.open(ctx, "pyblock_dmfs_sec", "pyblock_dmfs_sec_legacy", true)

    private fun peers(ctx: Context) = ctx.getSharedPreferences("pyblock_dmfs_peers", Context.MODE_PRIVATE)

    // "s:<peer>" → {"s":[session...], "eks":[ek0...], "lin":<marker>}
    private fun loadBook(ctx: Context, peer: String, now: Long = System.currentTimeMillis() / 1000): Book =
        loadBookIn(sec(ctx), peer, now)

    internal fun loadBookIn(p: SharedPreferences, peer: String, now: Long): Book {
        val raw = p.getString("s:$peer", null)
        if (raw != null) {
            try {
                val o = json.parseToJsonElement(raw).jsonObject
                val b = Book(
                    o["s"]!!.jsonArray.mapNotNull { sessionFromJson(it.jsonObject) }.toMutableList(),
                    o["eks"]?.jsonArray?.map { it.jsonPrimitive.content }?.toMutableList() ?: mutableListOf(),
                    o["lin"]?.jsonPrimitive?.content,
                )
                b.sessions.forEach { stampAndExpire(it, now) }
                // round is the same list as b.sessions, not a copy.
                val round = b.sessions
                // The latest inbound session is picked before pruning, so pruning sees it.
                val lf = latestInbound(b.sessions, b.lin)?.let { b.sessions[it] }
                pruneSessions(round, now, lf)
                return b
            } catch (_: Throwable) {}
        }
        return Book(mutableListOf(), mutableListOf())
    }

    private fun saveBook(ctx: Context, peer: String, b: Book, now: Long = System.currentTimeMillis() / 1000) {
        saveBookIn(sec(ctx), peer, b, now)
    }

    internal fun saveBookIn(p: SharedPreferences, peer: String, b: Book, now: Long) {
        b.sessions.forEach { stampAndExpire(it, now) }
        // Every session's ek0 is merged into eks without duplicates, so eks keeps keys whose
        // sessions were dropped.
        for (k0 in b.sessions.mapNotNull { it.ek0 }) if (k0 !in b.eks) b.eks.add(k0)
        // The oldest entries sit at the front and are dropped first, leaving at most 64.
        while (b.eks.size > MAX_EKS_PER_PEER) b.eks.removeAt(0)
        // Both the session list and lin are replaced by what keepSessions returns, so lin always
        // matches the stored sessions.
        val kept = keepSessions(b.sessions, b.lin, now)
        b.sessions.clear(); b.sessions.addAll(kept.sessions); b.lin = kept.lin
        val o = buildJsonObject {
            put("s", buildJsonArray { for (s in b.sessions) add(sessionToJson(s)) })
            put("eks", buildJsonArray { for (k in b.eks) add(JsonPrimitive(k)) })
            b.lin?.let { put("lin", it) }
        }
        p.edit().putString("s:$peer", o.toString()).commit()
    }

    /**
     * Errors count as not knowing the peer.
     */
    fun knows(ctx: Context, peerDm: String, now: Long = System.currentTimeMillis() / 1000): Boolean = synchronized(lock) { try {
        val b = loadBook(ctx, peerDm, now)
        b.sessions.isNotEmpty() || b.eks.isNotEmpty() || loadSent(ctx, peerDm).isNotEmpty()
    } catch (_: Throwable) { false } }
    fun activeWith(ctx: Context, peerDm: String,
        now: Long = System.currentTimeMillis() / 1000): Boolean = synchronized(lock) { try {
        // When disabled or standing down, this returns false before any book is read.
        if (!DmFs.enabled(ctx) || DmFs.standingDown(ctx, now)) return@synchronized false
        val s = loadBook(ctx, peerDm, now).sessions.firstOrNull()
        DmFs.sendPlan(s, DmFs.peerPrekeyFull(ctx, peerDm, now),
            DmFs.loadMeta(ctx, peerDm), now) != DmFs.SendPlan.PLAIN
    } catch (_: Throwable) { false } }

    // Our own prekey pairs (sk, pk, created-at), kept as a JSON array in the secure prefs.
    private fun loadMine(ctx: Context): MutableList<MySpk> {
        val raw = sec(ctx).getString("mine", null)
        if (raw != null) {
            try {
                return json.parseToJsonElement(raw).jsonArray.map {
                    val o = it.jsonObject
                    MySpk(o["sk"]!!.jsonPrimitive.content,
                        o["pk"]!!.jsonPrimitive.content, o["at"]!!.jsonPrimitive.long)
                }.toMutableList()
            } catch (_: Throwable) {}
        }
        return mutableListOf()
    }

    private fun saveMine(ctx: Context, l: List<MySpk>) {
        val a = buildJsonArray {
            for (m in l) add(buildJsonObject {
                put("sk", m.sk); put("pk", m.pk); put("at", m.at)
            })
        }
        sec(ctx).edit().putString("mine", a.toString()).commit()
    }

    // → (roll a fresh slot now: none yet or slot 0 is a week old,
    //    indices past 0 that are older than 30 days or at index 32 and beyond).
    fun rotationPlan(ages: List<Long>, now: Long): Pair<Boolean, Set<Int>> {
        // Roll when there are no slots yet or slot 0 is at least a week old; with ages = [now - 8
        // * 86400], 691200 >= 604800, so roll is true.
        val roll = ages.isEmpty() || now - ages.first() >= ρ_INTERVAL
        // Index 0 is never marked aged. Later slots are aged past 30 days (2592000 s), and index
        // 32 onward always are, whatever their age.
        val aged = ages.indices.filter { it > 0 && (now - ages[it] > 30 * 86400L || it >= 32) }.toSet()
        return roll to aged
    }

}
