package com.dalvitor.pyblock.data.nostr

import android.content.Context
import android.content.SharedPreferences
import com.dalvitor.pyblock.data.store.SecurePrefs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Legacy local DM log, kept so its entries can be merged into [DMArchive] (see
 * [DmFsLogMigration]). [all] filters expired entries, [purgeExpired] drops and reports
 * them, and [forget] empties the whole store.
 */
object DmFsLog {
  data class Entry(
    val id: String, val peer: String, val mine: Boolean,
    val text: String, val at: Long, val exp: Long? = null,
    /** An edit revision: the id of the message it edits; null/absent = a base message. */
    val editOf: String? = null,
  )

  private val lock = Any()
  /**
   * Only assigned from prefs(), which every caller reaches while holding lock.
   */
  @Volatile private var cached: SharedPreferences? = null

  // Encrypted prefs store, opened lazily and cached.
  private fun prefs(ctx: Context): SharedPreferences =
    cached ?: SecurePrefs.open(ctx, "pyblock_dmfs_log_enc", "pyblock_dmfs_log", encryptNonce = false)
      .also { cached = it }

  const val MAX = 1000

  // mine = authored locally; not-mine = received from the peer.
  fun all(ctx: Context, now: Long): List<Entry> = synchronized(lock) {
    runCatching {
      val a = JSONArray(prefs(ctx).getString("l", "[]"))
      (0 until a.length()).mapNotNull { a.optJSONObject(it) }.mapNotNull {
        // An absent or zero "e" becomes null (no expiry); an absent "ed" reads as an empty string
        // and becomes null.
        Entry(it.getString("id"), it.getString("p"), it.getBoolean("m"), it.getString("t"), it.getLong("a"),
          it.optLong("e", 0L).takeIf { e -> e > 0 }, it.optString("ed").takeIf { s -> s.isNotEmpty() })
      }.filterNot { Ephemeral.expired(it.exp, now) }
    }.getOrDefault(emptyList())
  }

  fun add(ctx: Context, e: Entry, now: Long): Result<Unit> = synchronized(lock) { runCatching {
    // Rebuilt from all(), so entries already past exp are dropped too; an existing id is replaced
    // and the entry goes last, so it survives the MAX trim.
    write(ctx, all(ctx, now).filterNot { it.id == e.id } + e)
  } }

  /** Wipe the whole log. commit so the wipe is synchronous; the Result carries the commit
   *  outcome or the failure. */
  fun forget(ctx: Context): Result<Boolean> = synchronized(lock) { runCatching { prefs(ctx).edit().clear().commit() } }

  // --- expiry (pure) ----------------------------------------------------------
  /** Entries whose effective expiry (from exp, the peer's TTL and at) has passed at [now]. */
  fun due(entries: List<Entry>, ttlOf: (String) -> Long, now: Long): List<Entry> =
    entries.filter { Ephemeral.expired(Ephemeral.effective(it.exp, ttlOf(it.peer), it.at), now) }

  /** Drops the due entries from the log under [lock].
   *  Returns id→peer of what was purged. */
  fun purgeExpired(ctx: Context, now: Long, ttlOf: (String) -> Long): Map<String, String> = synchronized(lock) {
    runCatching {
      // Reads the raw list rather than all(), so entries past exp are reported here as well as
      // those past the peer TTL.
      val a = JSONArray(prefs(ctx).getString("l", "[]"))
      val l = (0 until a.length()).mapNotNull { a.optJSONObject(it) }.mapNotNull {
        Entry(it.getString("id"), it.getString("p"), it.getBoolean("m"), it.getString("t"), it.getLong("a"),
          it.optLong("e", 0L).takeIf { e -> e > 0 }, it.optString("ed").takeIf { s -> s.isNotEmpty() })
      }
      val exp = due(l, ttlOf, now)
      // Returns from purgeExpired directly, skipping the write when nothing is due.
      if (exp.isEmpty()) return emptyMap()
      // Removal is by data-class equality, so identical duplicates are removed together.
      write(ctx, l - exp.toSet())
      exp.associate { it.id to it.peer }
    }.getOrDefault(emptyMap())
  }

  /** Drop the whole thread with one peer from the local log. */
  fun forgetPeer(ctx: Context, peer: String, now: Long): Result<Unit> = synchronized(lock) { runCatching {
    val l = all(ctx, now); if (l.any { it.peer == peer }) write(ctx, l.filterNot { it.peer == peer })
  } }

  private fun write(ctx: Context, l: List<Entry>) {
    val a = JSONArray()
    // Keeps the last MAX by list position, so with 1001 entries the first one in the list is
    // dropped.
    l.takeLast(MAX).forEach {
      a.put(
        JSONObject().put("id", it.id).put("p", it.peer).put("m", it.mine).put("t", it.text).put("a", it.at)
          .apply { it.exp?.let { e -> put("e", e) }; it.editOf?.let { ed -> put("ed", ed) } },
      )
    }
    // commit (synchronous) — this runs under `lock`.
    prefs(ctx).edit().putString("l", a.toString()).commit()
  }
}
