/*
 * Decodes image bytes in a separate service process that is bound on demand. decode moves to the
 * IO dispatcher, rejects oversized input, and under a lock gets a live binder from service(),
 * which binds and waits for the connection callbacks to complete a shared deferred. roundTrip then
 * hands the service two pipe ends in one transaction, streams the input on one thread and reads
 * the reply on another. attach must run first, or every decode returns Unreadable.
 */
package com.dalvitor.pyblock.media

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Process
import com.dalvitor.pyblock.data.chat.DecodeContract
import com.dalvitor.pyblock.data.chat.DecodeContract.Result
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object IsolatedDecoder {

    private const val BIND_TIMEOUT_MS = 10_000L
    private const val DECODE_TIMEOUT_MS = 20_000L

    @Volatile
    private var app: Context? = null

    @Volatile
    private var binder: IBinder? = null

    private var pending: CompletableDeferred<IBinder?>? = null

    private val bindLock = Mutex()
    private val decodeLock = Mutex()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, bound: IBinder?) {
            binder = bound
            if (bound != null) {
                // If the service process dies, its cached binder is cleared, so the next service()
                // call rebinds instead of reusing a dead binder.
                runCatching { bound.linkToDeath({ binder = null }, 0) }
            }
            // This wakes the coroutine waiting in service(). Clearing pending stops a later
            // reconnect from completing an old deferred.
            pending?.complete(bound)
            pending = null
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
        }

        override fun onBindingDied(name: ComponentName?) {
            binder = null
            // Dropping the dead binding lets a later bindService start a fresh one.
            runCatching { app?.unbindService(this) }
        }

        override fun onNullBinding(name: ComponentName?) {
            // The service gave no binder, so the waiter gets null now instead of waiting out the
            // bind timeout.
            pending?.complete(null)
            pending = null
        }
    }

    fun attach(ctx: Context) {
        // Only the application context is kept, and the first call wins.
        if (app == null) app = ctx.applicationContext
    }

    fun inIsolatedProcess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Process.isIsolated()
        } else {
            // Isolated processes get app ids 90000..99999 within each user's uid range
            Process.myUid() % 100000 in 90000 until 100000
        }

    private suspend fun service(): IBinder? = bindLock.withLock {
        // A cached binder that is still alive skips binding entirely.
        binder?.takeIf { it.isBinderAlive }?.let { return@withLock it }

        val ctx = app ?: return@withLock null

        val deferred = CompletableDeferred<IBinder?>().also { pending = it }
        val bound = runCatching {
            ctx.bindService(
                Intent(ctx, IsolatedDecodeService::class.java),
                connection,
                Context.BIND_AUTO_CREATE,
            )
        }.getOrDefault(false)

        if (!bound) {
            pending = null
            return@withLock null
        }

        // If no callback arrives within the timeout, this yields null, and decode reports
        // Unreadable.
        withTimeoutOrNull(BIND_TIMEOUT_MS) { deferred.await() }
    }

    suspend fun decode(bytes: ByteArray, mode: Int, maxEdge: Int): Result {
        return withContext(Dispatchers.IO) {
            // 8_388_608 bytes is 8 × 1024 × 1024.
            if (bytes.size > 8_388_608) return@withContext Result.TooLarge
            // Decodes are serialised, so only one transaction and pipe pair is in flight at a
            // time.
            decodeLock.withLock {
                val binder = service() ?: return@withLock Result.Unreadable
                roundTrip(binder, bytes, mode, maxEdge)
            }
        }
    }

    private suspend fun roundTrip(
        binder: IBinder,
        bytes: ByteArray,
        mode: Int,
        maxEdge: Int,
    ): Result {
        // createPipe returns the read end at index 0 and the write end at index 1. The service
        // reads input from inPipe[0] and writes its result to outPipe[1].
        val inPipe = ParcelFileDescriptor.createPipe()
        val outPipe = ParcelFileDescriptor.createPipe()

        val transacted = Parcel.obtain().let { request ->
            val reply = Parcel.obtain()
            try {
                request.writeInterfaceToken("com.dalvitor.pyblock.media.IsolatedDecode")
                request.writeFileDescriptor(inPipe[0].fileDescriptor)
                request.writeFileDescriptor(outPipe[1].fileDescriptor)
                request.writeInt(mode)
                request.writeInt(maxEdge)
                runCatching {
                    binder.transact(1, request, reply, 0)
                    reply.readException()
                    true
                }.getOrDefault(false)
            } finally {
                request.recycle()
                reply.recycle()
            }
        }

        // The local copies of the ends sent to the service are closed here. Otherwise the reader
        // of outPipe[0] would never see end of stream.
        inPipe[0].close()
        outPipe[1].close()

        if (!transacted) {
            inPipe[1].close()
            outPipe[0].close()
            return Result.Unreadable
        }

        // The input is written on its own thread so a service that stops reading cannot block the
        // caller. Closing the stream signals end of input.
        Thread({
            runCatching {
                ParcelFileDescriptor.AutoCloseOutputStream(inPipe[1]).use { it.write(bytes) }
            }
        }, "decode-in").start()

        val reply = CompletableDeferred<ByteArray?>()
        Thread({
            val result = runCatching {
                ParcelFileDescriptor.AutoCloseInputStream(outPipe[0]).use {
                    IsolatedDecodeService.readBounded(it, 41_943_292)
                }
            }.getOrNull()
            reply.complete(result)
        }, "decode-out").start()

        // Closing the local ends after a timeout unblocks both helper threads.
        val bytes = withTimeoutOrNull(DECODE_TIMEOUT_MS) { reply.await() }
        if (bytes == null) {
            runCatching { outPipe[0].close() }
            runCatching { inPipe[1].close() }
        }

        return bytes?.let { DecodeContract.parse(it, maxEdge) } ?: Result.Unreadable
    }
}
