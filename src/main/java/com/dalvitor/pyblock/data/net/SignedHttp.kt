package com.dalvitor.pyblock.data.net

import java.io.IOException
import java.io.InterruptedIOException
import java.util.LinkedHashMap

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Signed-request HTTP discipline for the PyBLOCK backend.
 *
 * A signed request carries a single-use nonce, so resending the same request would repeat
 * its device-id, timestamp and nonce. [send] therefore uses a client without OkHttp retries or
 * redirects, refuses to transmit a stamp it has already sent, and on a retryable network error
 * re-invokes the builder once for a freshly signed request.
 */
object SignedHttp {

  private const val REMEMBERED = 512

  /** Bounded map of stamps sent this process; the oldest entry is dropped past [REMEMBERED]. */
  private val sent: LinkedHashMap<String, Unit> =
    object : LinkedHashMap<String, Unit>(REMEMBERED, 0.75f, false) {
      // Runs after each insert and evicts the oldest stamp once more than 512 are held, so a stamp
      // older than that window is accepted again.
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>?): Boolean =
        size > REMEMBERED
    }

  /** A single shared no-redirect, no-resend client; callers may build their own via [noResend]. */
  val client: OkHttpClient by lazy { noResend(OkHttpClient()) }

  /** Derive a client from [c] that never retries on connection failure and follows no redirects. */
  fun noResend(c: OkHttpClient): OkHttpClient = c.newBuilder()
    .retryOnConnectionFailure(false)
    .followRedirects(false)
    .followSslRedirects(false)
    .build()

  /**
   * The nonce-reuse key: device id, timestamp and nonce. null if the request carries no nonce
   * header.
   */
  fun stamp(req: Request): String? {
    val nonce = req.header("X-PyBLOCK-Nonce") ?: return null
    // A missing device-id or timestamp header appears as the text "null" in the key.
    return "${req.header("X-PyBLOCK-Device-Id")}:" +
      "${req.header("X-PyBLOCK-Timestamp")}:$nonce"
  }

  /**
   * True the first time a stamp is seen (or when the request has no stamp); the stamp is then
   * recorded. Check-and-insert is synchronized on the map.
   */
  internal fun firstUse(req: Request): Boolean {
    val s = stamp(req) ?: return true
    // Check and insert happen under one lock, so if two threads race with the same stamp, only one
    // gets true.
    synchronized(sent) {
      if (sent.containsKey(s)) return false
      sent[s] = Unit
      return true
    }
  }

  /** Any failure except an interrupted/timed-out one is retryable. */
  fun retryable(e: IOException): Boolean =
    e !is InterruptedIOException

  /**
   * Execute a signed request. Returns Pair(httpCode, body), or Pair(-1, null) on a network error
   * or when no unused stamp could be obtained.
   *
   * At most two attempts: after a retryable [IOException] on the first attempt, [build] is
   * invoked again for a freshly signed request.
   */
  fun send(client: OkHttpClient = SignedHttp.client, build: () -> Request): Pair<Int, String?> {
    repeat(2) { i ->
      var req = build()
      // A stamp that was already sent is never transmitted again; rebuild once for a fresh one.
      if (!firstUse(req)) {
        // If the rebuilt request still carries a used stamp, the send is abandoned.
        req = build()
        if (!firstUse(req)) return Pair(-1, null)
      }
      try {
        // The body is read before `use` closes the response.
        client.newCall(req).execute().use { resp ->
          return Pair(resp.code, resp.body?.string())
        }
      } catch (e: IOException) {
        // The second attempt (i == 1) and any interrupted or timed-out call return -1 without a
        // retry.
        if (i == 1 || !retryable(e)) return Pair(-1, null)
      }
    }
    return Pair(-1, null)
  }
}
