package com.dalvitor.pyblock.data.nostr

import android.content.Context
import com.dalvitor.pyblock.data.store.SealedFile
import org.json.JSONArray
import org.json.JSONObject

/**
 * The durable DM store: every thread by peer, sealed on disk in `dms.bin` ([SealedFile]). The chat
 * shred deletes the file; [EphemeralSweep] purges disappearing messages from it in the background.
 */
object DMArchive {
    private const val FILE = "dms.bin"
    private const val ALIAS = "pyblock_dm_archive"
    private val lock = Any()

    private fun file(ctx: Context) = SealedFile(ctx.applicationContext, FILE, ALIAS)

    /** Every stored thread; empty when there is none or it can't be read. */
    fun load(ctx: Context): Map<String, List<DMMessage>> = synchronized(lock) {
        runCatching { decode(file(ctx).read()?.toString(Charsets.UTF_8) ?: return emptyMap()) }.getOrDefault(emptyMap())
    }

    /** Replaces the stored threads with [convs]; false when the write failed. */
    fun save(ctx: Context, convs: Map<String, List<DMMessage>>): Boolean = synchronized(lock) {
        runCatching { file(ctx).write(encode(convs).toByteArray(Charsets.UTF_8)) }.getOrDefault(false)
    }

    /** Drops the messages whose expiry has passed; returns id → peer of what went. */
    fun purgeExpired(ctx: Context, now: Long): Map<String, String> = synchronized(lock) {
        val all = load(ctx)
        val gone = all.values.flatten().filter { Ephemeral.expired(it.expiresAt, now) }
        if (gone.isEmpty()) return emptyMap()
        val ids = gone.map { it.id }.toSet()
        if (!save(ctx, all.mapValues { (_, l) -> l.filter { it.id !in ids } }.filterValues { it.isNotEmpty() })) return emptyMap()
        gone.associate { it.id to it.peer }
    }

    internal fun encode(convs: Map<String, List<DMMessage>>): String {
        val o = JSONObject()
        for ((peer, list) in convs) o.put(peer, JSONArray().apply {
            for (m in list) put(JSONObject().put("id", m.id).put("m", m.mine).put("t", m.text).put("a", m.createdAt).apply {
                m.expiresAt?.let { put("e", it) }
                m.editedAt?.let { put("ed", it) }
                m.writtenAt?.let { put("w", it) }
                m.replyTo?.let { put("r", it) }
                m.delivery?.let { put("d", it.code) }
            })
        })
        return o.toString()
    }

    internal fun decode(s: String): Map<String, List<DMMessage>> {
        val o = JSONObject(s)
        val out = LinkedHashMap<String, List<DMMessage>>()
        for (peer in o.keys()) {
            val a = o.optJSONArray(peer) ?: continue
            out[peer] = (0 until a.length()).mapNotNull { i ->
                val j = a.optJSONObject(i) ?: return@mapNotNull null
                runCatching {
                    DMMessage(j.getString("id"), peer, j.getBoolean("m"), j.getString("t"), j.getLong("a"),
                        j.optLong("e", 0L).takeIf { it > 0L }, j.optLong("ed", 0L).takeIf { it > 0L },
                        j.optLong("w", 0L).takeIf { it > 0L }, j.optString("r").takeIf { it.isNotEmpty() },
                        Delivery.of(j.optString("d").takeIf { it.isNotEmpty() }))
                }.getOrNull()
            }
        }
        return out
    }
}
