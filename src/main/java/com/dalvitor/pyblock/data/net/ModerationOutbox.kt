/*
 * Holds moderation reports in a queue stored in a file and keeps resending them in the background.
 * init creates the queue once, and submit adds reports to it. A drain then runs under a mutex and
 * gives the queue to ModerationSender for one pass. After that pass, the drain either clears the
 * retry timer, when nothing is left, or schedules another drain after a backoff. The queue,
 * failures and retry are shared by all drains.
 */
package com.dalvitor.pyblock.data.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import com.dalvitor.pyblock.data.diag.moderationDiag
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Очередь отчётов о нарушениях с повторной отправкой на сервер */
object ModerationOutbox {

  private const val FILE = "moderation_outbox.json"
  @Volatile
  private var queue: ModerationQueue? = null
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val mutex = Mutex()

  @Volatile
  private var retry: Job? = null
  /** Отправка одного отчёта на сервер; можно подменить */
  @Volatile
  internal var send: suspend (ModerationItem) -> Int = { item ->
    ProRepo.moderationReport(item.kind, item.target, item.messageId)
  }

  @Synchronized
  fun init(ctx: Context) {
    // Repeated calls return here, so only one queue and one network callback are ever created.
    if (queue != null) return
    queue = ModerationQueue(
      FileModerationStore(File(ctx.applicationContext.filesDir, FILE))
    )

    // Ловим онлайн
    try {
      val cm = ctx.applicationContext
        .getSystemService(ConnectivityManager::class.java)
      // Each time a default network becomes available, a drain starts. If registration throws,
      // only the backoff timer retries.
      cm?.registerDefaultNetworkCallback(
        object : ConnectivityManager.NetworkCallback() {
          /** Сеть появилась, дренируем!*/
          override fun onAvailable(network: Network) = kick("network")
        }
      )
    } catch (t: Throwable) {
      // без NetworkCallback просто ретраится таймером
    }
    kick("launch")
  }

  /** Поставить отчёт в очередь */
  fun submit(kind: String, target: String, messageId: String?) {
    val q = queue
    if (q == null) {
      // init ещё не вызван: отправляем один раз без очереди
      log("no queue: sending ${ModerationItem(kind, target, messageId).short_()} once")
      // Any failure is swallowed by runCatching, and the report is not kept anywhere.
      scope.launch {
        runCatching {
          send(ModerationItem(kind, target, messageId, System.currentTimeMillis()))
        }
      }
      return
    }
    // When the queue is full, adding evicts the oldest items. A duplicate is reported as already
    // waiting and is not queued again.
    val result = q.add(kind, target, messageId)
    for (d in result.evicted) {
      log("queue full: let go of the oldest, ${d.short_()} (${d.tries} tries)")
    }
    log(
      if (result.added == ModerationQueue.Added.QUEUED) {
        "queued ${result.item.short_()} (${q.size} waiting)"
      } else {
        "already waiting: ${result.item.short_()}"
      }
    )
    kick("new")
  }

  /** Сколько сейчас ожидает */
  val waiting: Int
    get() = queue?.size ?: 0

  /** Будить дренирование на фоновом потоке */
  private fun kick(why: String) {
    scope.launch { drain(why) }
  }

  @Volatile
  private var failures = 0

  private suspend fun drain(why: String) {
    val q = queue ?: return
    mutex.withLock {
      // This return leaves drain, and withLock still releases the mutex.
      if (q.size == 0) return
      val sender = ModerationSender(q, { item -> send(item) }, ::log)
      val outcome = sender.pass()

      if (outcome.left == 0) {
        failures = 0
        retry?.cancel()
        retry = null
        return
      }


      // A pass with any successful send resets the count to 1, so the backoff starts again from
      // its first step. For example, three passes that each send nothing give failures of 1, 2 and
      // 3.
      failures = if (outcome.sent > 0) 1 else failures + 1
      val wait = ModerationQueue.backoffMs(failures)
      log("${outcome.left} waiting after \"$why\": next try in ${wait / 1_000} s")
      // Cancelling the old timer first leaves at most one retry that drain has scheduled.
      retry?.cancel()
      retry = scope.launch {
        delay(wait)
        drain("retry")
      }
    }
  }

  private fun log(line: String) {
    moderationDiag.log(line)
    // An exception from Log.i is ignored, and moderationDiag has already recorded the line.
    try { Log.i("Moderation", line) } catch (_: Throwable) {}
  }
}
