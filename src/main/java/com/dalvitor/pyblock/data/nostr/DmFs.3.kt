package com.dalvitor.pyblock.data.nostr

import com.dalvitor.pyblock.data.crypto.DmRatchet
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object DmFs {
  // pure decision-return for pruning
  class Gone(val s: Session, val pos: Int, val why: String)
  class Kept(val sessions: MutableList<Session>, val gone: List<Gone>, val lin: String?, val extraSlot: Boolean)

  fun openWith(
    sessions: List<Session>,
    sender: String,
    h: Header,
    payload: String,
    myDm: DmRatchet.KeyPair,
    spkSecret: (String) -> ByteArray?,
    now: Long,
    nextDhs: () -> DmRatchet.KeyPair = DmRatchet::newKeyPair,
    usedEks: Set<String> = emptySet(),
    rumorAt: Long? = null,
    minInitialAt: Long = 0,
    alreadyOpened: Boolean = false,
  ): Pair<String, Session>? {
    for (s in sessions) {
      // Existing sessions are tried before the initial handshake, so a resent first message of a
      // held session opens here.
      val r = DmRatchet.decrypt(s.st, h.ratchet, payload, nextDhs) ?: continue
      s.answered = true
      s.at = now
      s.rxAt = now
      return r to s
    }
    if (h.initial && h.ik == sender) {
      if (alreadyOpened) return null
      // an initial message whose ephemeral key was already used or is held by a session is a replay
      if (h.ek in usedEks) return null
      if (sessions.any { it.ek0 == h.ek }) return null
      if (rumorAt != null && rumorAt < minInitialAt) return null
      val base = spkSecret(h.spk!!) ?: return null
      val spk = runCatching { DmRatchet.keyPair(base) }.getOrNull() ?: return null
      // The key pair rebuilt from the stored secret must match the header's SPK, or the message
      // was not made for that prekey.
      if (spk.pk != h.spk) return null
      val km = runCatching { DmRatchet.x3dhResponder(myDm, spk, h.ik, h.ek!!) }.getOrNull() ?: return null
      val st = DmRatchet.initBob(km, spk, DmRatchet.ad(h.ik, myDm.pk))
      // The shared secret is zeroed once the ratchet state has been built from it.
      km.fill(0)
      val r = DmRatchet.decrypt(st, h.ratchet, payload, nextDhs) ?: return null
      // The new session stores h.ek as ek0, so a replay of this initial message is refused by the
      // check above.
      return r to Session(st, null, true, now, h.ek, null, now, now)
    }
    return null
  }

  // cutoff for new initial messages: 90000 s before the latest inbound, or 0 if none
  fun minInitialAt(sessions: List<Session>): Long =
    sessions.maxOfOrNull { it.rxAt }?.let { if (it > 0L) it - 90_000L else 0L } ?: 0L

  // mutate-in-place: stamp/expire then order
  fun stampAndExpire(s: Session, now: Long) {
    val ks = s.st.skipped.keys
    // New skipped keys are stamped before expiry runs, so a key is first timed from the call that
    // sees it.
    ks.forEach { if (it !in s.ska) s.ska[it] = now }
    s.ska.keys.retainAll(ks)
    // 2_592_000 s is 30 days.
    val expired = s.ska.filterValues { now - it > 2_592_000L }.keys
    expired.forEach { s.st.skipped.remove(it)?.fill(0); s.ska.remove(it) }
    orderSkipped(s)
  }

  fun orderSkipped(s: Session) {
    // Oldest stamp first, with key order breaking ties. An unstamped key counts as 0 and sorts
    // first.
    val ordered = s.st.skipped.entries.sortedWith(compareBy({ s.ska[it.key] ?: 0L }, { it.key })).map { it.key to it.value }
    s.st.skipped.clear(); ordered.forEach { (k, v) -> s.st.skipped[k] = v }
  }

  // keeps the first session and `protect`; drops the other idle ones
  fun pruneSessions(sessions: MutableList<Session>, now: Long, protect: Session? = null) {
    if (sessions.size <= 1) return
    val keep = sessions.filterIndexed { i, s -> i == 0 || s === protect || !idle(s, now) }
    sessions.clear()
    sessions.addAll(keep)
  }

  // idle: neither sent nor received on it for more than 30 days
  private fun idle(s: Session, now: Long): Boolean =
    now - maxOf(s.at, s.rxAt) > 2_592_000L

  // index of the session with the latest inbound message; the one holding `marker`
  // wins unless another has received more recently
  fun latestInbound(l: List<Session>, marker: String?): Int? {
    var best: Int? = null
    // Strict ">" keeps the earlier index on ties.
    for (i in l.indices) if (l[i].rxAt > 0L) if (best == null || l[i].rxAt > l[best].rxAt) best = i
    if (marker == null) return best
    val o = l.indexOfFirst { it.ek0 == marker }
    if (o < 0) return best
    // On equal rxAt the marker's session wins.
    return if (best == null) o else if (l[best].rxAt > l[o].rxAt) best else o
  }

  // keeps up to three sessions (plus the latest inbound one as an extra slot),
  // drops idle ones other than the first and the latest inbound; lin is the
  // latest inbound session's ek0, else marker while a session still holds it
  fun keepSessions(l: List<Session>, marker: String?, now: Long): Kept {
    val new = latestInbound(l, marker)
    val kept = mutableListOf<Session>()
    val gone = mutableListOf<Gone>()
    var extra = false
    for (i in l.indices) {
      when {
        // The idle check runs before the cap, so the first and the latest inbound session are
        // never dropped as idle.
        i != 0 && i != new && idle(l[i], now) -> gone.add(Gone(l[i], i, "idle"))
        kept.size < 3 -> kept.add(l[i])
        // Example: five active sessions with the latest inbound at index 4 keep 0, 1, 2 and 4,
        // drop 3 for "cap" and set extraSlot.
        i != new -> gone.add(Gone(l[i], i, "cap"))
        else -> { kept.add(l[i]); extra = true }
      }
    }
    val lineage = new?.let { l[it].ek0 } ?: marker?.takeIf { m -> l.any { it.ek0 == m } }
    return Kept(kept, gone, lineage, extra)
  }

  // diagnostic-only why-text classification (no behavioral branch)
  fun missNote(sessions: MutableList<Session>, eks: Collection<String>, h: Header): String {
    val knownDh = sessions.any { it.st.dhr == h.dh }
    // Matches skipped keys stored under this ratchet key.
    val stashed = sessions.any { s -> s.st.skipped.keys.any { it.startsWith(h.dh + ":") } }
    val why = when {
      h.initial && sessions.any { it.ek0 == h.ek } ->
        "first message of a session we hold, didn't open"
      h.initial && h.ek != null && h.ek in eks ->
        "first message of a session we no longer hold (dropped; its handshake is in the replay list)"
      h.initial ->
        "first message, new handshake failed (SPK or KEM seed unknown, or too old)"
      !knownDh && !stashed ->
        "unknown ratchet key: a session we don't hold (dropped, or never had) or a lost DH step"
      else ->
        "known ratchet key, message key missing (spent, or skipped key gone)"
    }
    val sess = sessions.joinToString(", ") { "${DmFsDiag.p8(it.ek0)} rx=${it.rxAt}" }
    return "miss dh=${DmFsDiag.p8(h.dh)} pn=${h.pn} n=${h.n}${if (h.initial) " ek=${DmFsDiag.p8(h.ek)}" else ""} sessions=${sessions.size} [$sess]: $why"
  }

  fun sessionToJson(s: Session): JsonObject = buildJsonObject {
    put("st", DmRatchet.toJson(s.st))
    put("ans", s.answered); put("at", s.at)
    if (s.ek0 != null) put("ek0", s.ek0!!)
    if (s.peerSpk != null) put("pspk", s.peerSpk!!)
    put("rx", s.rxAt); put("born", s.born)
    s.x3dh?.let { (ik, ek, spk) -> put("ik", ik); put("ek", ek); put("spk", spk) }
    if (s.ska.isNotEmpty()) put("ska", buildJsonObject { for ((k, v) in s.ska) put(k, v) })
  }

}
