/*
 * Converts mesh chat history to and from UTF-8 JSON bytes. encode trims before writing and decode
 * trims after reading, so both keep only the newest room and per-thread messages. The helpers map
 * live mesh messages to the stored Msg form and back.
 */
package com.dalvitor.pyblock.data.mesh

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.text.Charsets

/**
 * Pure-data, synchronous codec for the mesh history snapshot (JSON, UTF-8).
 */
object MeshHistoryCodec {
  /**
   * Unknown keys are skipped on read, and fields equal to their defaults, such as delivery -1, are
   * left out on write.
   */
  private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

  const val ROOM_CAP = 1000
  const val THREAD_CAP = 500

  @Serializable
  data class Msg(
    val id: String, val from: String, val nick: String, val text: String,
    val at: Long, val mine: Boolean, val delivery: Int = -1,
  )

  @Serializable
  data class Snapshot(
    val v: Int = 1,
    val room: List<Msg> = emptyList(),
    val threads: Map<String, List<Msg>> = emptyMap(),
    val names: Map<String, String> = emptyMap(),
    val outbox: List<MeshOutbox.Entry> = emptyList(),
    val caps: Map<String, Long> = emptyMap(),
  )

  /** Keeps the newest [ROOM_CAP] room and [THREAD_CAP] per-thread messages and drops empty threads. */
  fun trim(s: Snapshot): Snapshot = s.copy(
    room = s.room.sortedBy { it.at }.takeLast(ROOM_CAP),
    threads = s.threads
      .mapValues { (_, v) -> v.sortedBy { it.at }.takeLast(THREAD_CAP) }
      .filterValues { it.isNotEmpty() },
  )

  fun encode(s: Snapshot): ByteArray = json.encodeToString(Snapshot.serializer(), trim(s)).toByteArray(Charsets.UTF_8)

  /** Returns null when the bytes can't be decoded. */
  fun decode(b: ByteArray): Snapshot? = runCatching {
    trim(json.decodeFromString(Snapshot.serializer(), b.toString(Charsets.UTF_8)))
  }.getOrNull()

  // Mesh model ↔ snapshot model.
  fun msg(m: MeshChatMessage, delivery: Mesh.Delivery? = null) =
    Msg(m.id, m.senderPeerID, m.senderNickname, m.content, m.timestamp, m.mine, delivery?.ordinal ?: -1)

  /**
   * Delivery state is dropped here; read it with delivery().
   */
  fun chat(m: Msg) = MeshChatMessage(m.id, m.from, m.nick, m.text, m.at, m.mine)

  /**
   * Stored ordinals outside the enum, including the -1 written when no delivery was given, read
   * back as DELIVERED.
   */
  fun delivery(m: Msg): Mesh.Delivery =
    Mesh.Delivery.entries.getOrNull(m.delivery) ?: Mesh.Delivery.DELIVERED
}
