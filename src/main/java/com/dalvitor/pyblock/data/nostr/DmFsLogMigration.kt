package com.dalvitor.pyblock.data.nostr

import android.content.Context

/**
 * One-time migration of the legacy [DmFsLog] into the per-peer [DMArchive].
 *
 * A device with no old-log entries is a no-op and [pending] stays unchanged. A failed
 * merge-save sets [pending] and keeps the old log, so it is not forgotten before its
 * entries are saved.
 *
 * The merge is a pure join ([mergeEntries]) — additive only: entries already in the
 * archive are never replaced by old-log entries.
 */
object DmFsLogMigration {
  @Volatile
  var pending: Boolean = false
    private set

  /**
   * Merge any old-log entries into [archive] on disk. Returns the (possibly merged)
   * in-memory map. [pending] is set when the save fails; on success the old log is
   * forgotten and pending cleared.
   */
  fun merge(ctx: Context, archive: Map<String, List<DMMessage>>, now: Long): Map<String, List<DMMessage>> {
    val old = runCatching { DmFsLog.all(ctx, now) }.getOrElse { emptyList() }
    if (old.isEmpty()) return archive // nothing to migrate
    val merged = mergeEntries(archive, old)
    // Forget only after the save succeeds, so a failed save leaves the old entries for a later
    // retry.
    if (DMArchive.save(ctx, merged)) {
      DmFsLog.forget(ctx)
      pending = false
    } else {
      pending = true // keep the old log; the forget is deferred
    }
    return merged
  }

  /** Pure: fold old log [old] entries into [archive], additive + idempotent. Base messages
   *  are added unless their id is already in the peer's thread; then edit revisions, oldest
   *  first, last-write-wins into the message they edit (same id and author). */
  fun mergeEntries(archive: Map<String, List<DMMessage>>, old: List<DmFsLog.Entry>): Map<String, List<DMMessage>> {
    // Lists are copied so the caller's archive is never mutated.
    val merged = archive.mapValuesTo(mutableMapOf()) { (_, v) -> v.toMutableList() }
    // Base messages go first so the edits below can find their targets.
    for (e in old.filter { it.editOf == null }) {
      val arr = merged.getOrPut(e.peer) { mutableListOf() }
      if (arr.none { it.id == e.id }) {
        arr.add(DMMessage(e.id, e.peer, e.mine, e.text, e.at, e.exp))
      }
    }
    // Oldest first together with <= below, so the latest edit wins and an equal timestamp also
    // replaces.
    for (e in old.filter { it.editOf != null }.sortedBy { it.at }) {
      val arr = merged[e.peer] ?: continue // no thread for this peer — skip
      // The author must match too, so an edit applies only to a message from the same side.
      val i = arr.indexOfFirst { it.id == e.editOf && it.mine == e.mine }
      if (i >= 0 && (arr[i].editedAt ?: 0L) <= e.at) {
        arr[i] = arr[i].copy(text = e.text, editedAt = e.at)
      }
    }
    // Re-sorted because new messages were appended at the end.
    return merged.mapValuesTo(mutableMapOf()) { (_, v) -> v.sortedWith(DMMessage.ORDER) }
  }
}
