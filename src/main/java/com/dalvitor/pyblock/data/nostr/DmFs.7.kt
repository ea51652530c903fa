package com.dalvitor.pyblock.data.nostr

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

object DmFs {
    private const val PENDK_PREF = "pids"
    private const val PEND_PREF = "pend"
    /**
     * Times are epoch seconds: 604800, so an entry 604801 seconds old is due unless pending.
     */
    private const val WEEK = 7L * 24 * 3600
    private const val UNOPEN_PREF = "pf"
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The *In functions take no lock; the public entry points wrap them in synchronized(lock).
     */
    private val lock = Any()

    internal fun pendingInboxIn(p: SharedPreferences, now: Long): List<PendingRumor> =
        ids(p, PEND_PREF).mapNotNull { id ->
            val k = cacheGetIn(p, id, now) ?: return@mapNotNull null
            val blob = p.getString("pm:$id", null) ?: return@mapNotNull null
            // A missing field throws inside runCatching, so a bad blob drops only its own id.
            runCatching {
                val o = json.parseToJsonElement(blob).jsonObject
                PendingRumor(
                    id,
                    o["s"]!!.jsonPrimitive.content,
                    o["at"]!!.jsonPrimitive.long,
                    o["k"]!!.jsonPrimitive.int,
                    o["t"]?.jsonArray?.map { t -> t.jsonArray.map { it.jsonPrimitive.content } }
                        ?: emptyList(),
                    k,
                )
            }.getOrNull()
        }.sortedBy { it.at }

    fun pendingInbox(
        ctx: Context,
        now: Long = System.currentTimeMillis() / 1000,
    ): List<PendingRumor> = synchronized(lock) {
        runCatching { pendingInboxIn(sec(ctx), now) }.getOrDefault(emptyList())
    }

    private const val UNOPEN_CAP = 200
    internal fun unopenedIn(
        p: SharedPreferences,
        now: Long? = null,
    ): Map<String, Pair<String, Long>> =
        unopenedRaw(p).filterValues { now == null || !Ephemeral.expired(it.third, now) }
            .mapValues { it.value.first to it.value.second }

    private fun unopenedRaw(p: SharedPreferences): Map<String, Triple<String, Long, Long?>> =
        p.getString(UNOPEN_PREF, null)?.let { s ->
            runCatching {
                json.parseToJsonElement(s).jsonObject.mapValues { (_, v) ->
                    val parts = v.jsonPrimitive.content.split('|')
                    // One malformed entry makes the whole map read as empty, and the next write
                    // then replaces the stored map.
                    Triple(
                        parts[0],
                        parts[1].toLong(),
                        parts.getOrNull(2)?.toLongOrNull()?.takeIf { it > 0L },
                    )
                }
            }.getOrNull()
        } ?: emptyMap()

    private fun unopenedWrite(p: SharedPreferences, m: Map<String, Triple<String, Long, Long?>>) {
        p.edit().putString(UNOPEN_PREF, buildJsonObject {
            m.forEach { (k, v) -> put(k, "${v.first}|${v.second}|${v.third ?: 0}") }
        }.toString()).commit()
    }

    internal fun unopenedPutIn(
        p: SharedPreferences,
        id: String,
        sender: String,
        at: Long,
        exp: Long? = null,
    ) =
        unopenedWrite(p, (unopenedRaw(p) + (id to Triple(sender, at, exp))).entries.toList()
            .takeLast(UNOPEN_CAP).associate { it.key to it.value })

    internal fun unopenedClearIn(p: SharedPreferences, ids: Collection<String>) =
        unopenedWrite(p, unopenedRaw(p).filterKeys { it !in ids })

    fun unopened(
        ctx: Context,
        now: Long = System.currentTimeMillis() / 1000,
    ): Map<String, Pair<String, Long>> = synchronized(lock) {
        runCatching {
            val p = sec(ctx)
            val raw = unopenedRaw(p)
            // Expired entries are removed from storage here, not only from the returned map.
            val dead = raw.filterValues { Ephemeral.expired(it.third, now) }
            if (dead.isNotEmpty()) unopenedWrite(p, raw - dead.keys)
            unopenedIn(p, now)
        }
        .getOrDefault(emptyMap())
    }

    fun clearUnopened(ctx: Context, ids: Collection<String>): Result<Unit> =
        synchronized(lock) { runCatching { unopenedClearIn(sec(ctx), ids) } }

    fun toRecover(inbox: List<PendingRumor>, held: (String) -> Boolean) =
        inbox.filterNot { held(it.id) }

    fun settle(ctx: Context, done: Collection<String>): Result<Unit> =
        synchronized(lock) { runCatching { settleIn(sec(ctx), done) } }

    fun pendingIds(ctx: Context): Set<String> =
        synchronized(lock) {
            runCatching { ids(sec(ctx), PEND_PREF).toSet() }.getOrDefault(emptySet())
        }

    // An entry is due when forgotten, older than a week and not pending, or expired.
    fun cacheDue(
        entries: Map<String, Pair<Long, Long?>>,
        forget: Set<String>,
        now: Long,
        pending: Set<String> = emptySet(),
    ): Set<String> = entries
        .filterNot { (id, v) ->
            id !in forget &&
                (id in pending || now - v.first <= WEEK) &&
                !Ephemeral.expired(v.second, now)
        }
        .keys

    internal fun sweepIn(p: SharedPreferences, forget: Collection<String>, now: Long): Int {
        val list = ids(p, PENDK_PREF)
        val pend = ids(p, PEND_PREF).toSet()
        val entries = list.associateWith { id ->
            val at = p.getString("p:$id", null)?.substringBefore('|', "")?.toLongOrNull() ?: 0L
            at to (p.getLong("px:$id", 0L).takeIf { it > 0L })
        }
        val gone = cacheDue(entries, forget.toSet(), now, pend)
        val strays = p.all.keys.filter { k ->
            (k.startsWith("p:") || k.startsWith("px:")) && k.substringAfter(':') !in list
        } + p.all.keys.filter { k -> k.startsWith("pm:") && k.substringAfter(':') !in pend }
        // Nothing to remove means no write at all.
        if (gone.isEmpty() && strays.isEmpty()) return 0
        p.edit().apply {
            gone.forEach {
                remove("p:$it")
                remove("px:$it")
                remove("pm:$it")
            }
            strays.forEach { remove(it) }
            putString(PENDK_PREF, list.filterNot(gone::contains).joinToString(","))
            putString(PEND_PREF, pend.filterNot(gone::contains).joinToString(","))
        }.commit()
        return gone.size + strays.size
    }

}
