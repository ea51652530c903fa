package com.dalvitor.pyblock.data.download

import android.content.Context
import com.dalvitor.pyblock.data.assistant.AssistantFeature
import com.dalvitor.pyblock.data.assistant.AssistantModel
import com.dalvitor.pyblock.data.assistant.LocalAssistant
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloader of the assistant model.
 *
 * Bytes go into a `.part` file, which is resumed with HTTP Range after a pause, checked
 * against the manifest's SHA-256 and then renamed to the model file (see [AssistantModel]).
 * After a successful install the [LocalAssistant] is refreshed and warmed up.
 */
object AssistantModelDownload {
    /**
     * NETWORK also covers a failed rename of the finished part.
     */
    enum class Why {
        NETWORK,

        /** What arrived was not the model. **/
        BAD_HASH,

        /** Not enough free space for the model. **/
        NO_SPACE,

        /** Not enough RAM for the model. */
        LOW_RAM,

        /** No model manifest available. **/
        NO_MANIFEST,
    }

    /**
     * done and total are byte counts; total is the manifest size.
     */
    sealed class State {
        object Idle : State()

        data class Running(
            val done: Long,
            val total: Long,
        ) : State()

        data class Paused(
            val done: Long,
            val total: Long,
        ) : State()

        object Verifying : State()

        /** Model file is installed and verified. **/
        object Done : State()

        data class Failed(
            val why: Why,
        ) : State()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var job: Job? = null

    /**
     * The request in flight, so [stopJob] can abort a blocking read as well as the [job].
     */
    @Volatile private var currentCall: Call? = null

    /** The latest pause, cancel or delete follow-up, which a new download waits for. */
    @Volatile private var cleanup: Job? = null

    /** How often the UI gets a progress update: every 1 MiB. **/
    private const val PROGRESS_STEP = 1L shl 20

    /** Cancels the running download and its request; returns the cancelled job, if any. */
    private fun stopJob(): Job? {
        val running = job ?: return null
        running.cancel()
        // Cancelling the job alone does not end a blocking socket read, so the call is cancelled
        // too.
        currentCall?.cancel()
        return running
    }

    /**
     * Free space required on top of the bytes still missing from the `.part` file.
     */
    const val SPACE_MARGIN = 64L shl 20 // 64 MiB

    /**
     * Rebuilds [state] from the files on disk; the download may have outlived the process.
     */
    fun sync(ctx: Context) {
        // A running download already updates the state itself.
        if (job?.isActive == true) return

        val m = AssistantModel.manifest(ctx) ?: return

        val part = AssistantModel.partFile(ctx, m)
        _state.value =
            when {
                AssistantModel.installed(ctx, m) -> State.Done
                // No job is running here, so a non-empty part can only be a paused download.
                part.isFile && part.length() > 0L ->
                    State.Paused(part.length(), m.size)
                // Keep an earlier failure visible.
                _state.value is State.Failed -> _state.value
                else -> State.Idle
            }
    }

    /**
     * Starts the download, or resumes a paused one from the partial file.
     *
     * [onFinished] runs after a successful install, once the assistant has been refreshed.
     */
    fun start(
        ctx: Context,
        onFinished: () -> Unit = {},
    ) {
        // A second start while one is running is ignored.
        if (job?.isActive == true) return

        val app = ctx.applicationContext
        val m = AssistantModel.manifest(app)
        if (m == null) {
            _state.value = State.Failed(Why.NO_MANIFEST)
            return
        }

        if (!AssistantModel.ramOk(app, m)) {
            _state.value = State.Failed(Why.LOW_RAM)
            return
        }

        val dir =
            AssistantModel
                .dir(app)
                .apply { mkdirs() }
        val part = AssistantModel.partFile(app, m)

        val have = if (part.isFile) part.length() else 0L
        // Only the missing bytes plus the margin must fit: a 2048 MiB model with 500 MiB on disk
        // needs 1548 + 64 = 1612 MiB free.
        if (dir.usableSpace < m.size - have + SPACE_MARGIN) {
            _state.value = State.Failed(Why.NO_SPACE)
            return
        }

        _state.value = State.Running(have, m.size)

        // A fresh client is built for each started download.
        val before = cleanup
        job =
            scope.launch {
                before?.join()
                // followSslRedirects(false): no redirects that switch between http and https.
                val http =
                    OkHttpClient
                        .Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .followRedirects(true)
                        .followSslRedirects(false)
                        .build()

                // Starting one step below zero makes the first progress call pass the check even
                // at done = 0, since 0 - (-1 MiB) = 1 MiB; a resume at 300 MiB reports at once as
                // well.
                var lastSeen = -PROGRESS_STEP
                when (fetch(
                    http,
                    m.urls,
                    part,
                    m.size,
                    m.sha256,
                    onProgress = { done, total ->
                        // One state update per PROGRESS_STEP bytes, plus the final one.
                        if (done - lastSeen >= PROGRESS_STEP || done == total) {
                            lastSeen = done
                            _state.value = State.Running(done, total)
                        }
                    },
                    onVerifying = { _state.value = State.Verifying },
                )) {
                    Outcome.DONE -> {
                        val out = AssistantModel.file(app, m)
                        // A failed rename leaves the part in place and is reported as NETWORK.
                        if (part.renameTo(out)) {
                            AssistantModel.markVerified(app, m)
                            _state.value = State.Done
                        } else {
                            _state.value = State.Failed(Why.NETWORK)
                        }
                    }
                    Outcome.BAD_HASH -> _state.value = State.Failed(Why.BAD_HASH)
                    Outcome.FAILED -> _state.value = State.Failed(Why.NETWORK)
                }

                // Refresh, prewarm and onFinished run only after an install in this job.
                if (_state.value == State.Done) {
                    // Load and warm up the engine; a failure here does not undo the install.
                    runCatching { LocalAssistant.refresh(app) }
                        .onSuccess { runCatching { LocalAssistant.prewarm(*  AssistantFeature.entries.toTypedArray()) } }
                    onFinished()
                }
            }
    }

    /**
     * Stops the download but keeps the partial file for a later resume.
     */
    fun pause(ctx: Context) {
        val running = stopJob() ?: return
        // With no running job, pause leaves the state as it is.
        cleanup = scope.launch {
            // The part length is read only after the job has ended, so the paused offset matches
            // the bytes actually written.
            running.join()
            val m = AssistantModel.manifest(ctx) ?: return@launch
            val part = AssistantModel.partFile(ctx, m)
            _state.value =
                if (part.isFile && part.length() > 0L) {
                    State.Paused(part.length(), m.size)
                } else {
                    State.Idle
                }
        }
    }

    /**
     * Stops the download and deletes the partial file.
     */
    fun cancel(ctx: Context) {
        val running = stopJob()
        cleanup = scope.launch {
            running?.join()
            // Deleting after join keeps a still-running writer from recreating the part.
            AssistantModel.manifest(ctx)?.let { AssistantModel.partFile(ctx, it).delete() }
            _state.value = State.Idle
        }
    }

    /** Stops any download and deletes the model through [AssistantModel.delete]. */
    fun deleteModel(
        ctx: Context,
        onDeleted: () -> Unit = {},
    ) {
        val running = stopJob()
        cleanup = scope.launch {
            running?.join()
            AssistantModel.delete(ctx)
            _state.value = State.Idle
            onDeleted()
        }
    }

    /**
     * Downloads into [part] from the first working entry of [urls], resuming with Range,
     * and checks the result against [sha256]. Only https and loopback http URLs are used.
     */
    suspend fun fetch(
        http: OkHttpClient,
        urls: List<String>,
        part: File,
        size: Long,
        sha256: String,
        onProgress: (done: Long, total: Long) -> Unit = { _, _ -> },
        onVerifying: () -> Unit = {},
    ): Outcome =
        withContext(Dispatchers.IO) {
            // Other schemes and plain http to non-loopback hosts are dropped; with nothing left
            // the result is FAILED.
            val accepted =
                urls.filter {
                    it.startsWith("https://") ||
                        it.startsWith("http://127.0.0.1") ||
                        it.startsWith("http://localhost")
                }
            var sawBadHash = false

            for (url in accepted) {
                try {
                    // A part larger than the declared size cannot be resumed.
                    if (part.isFile && part.length() > size) part.delete()

                    var have = if (part.isFile) part.length() else 0L
                    if (have < size) {
                        val req =
                            Request
                                .Builder()
                                .url(url)
                                .get()
                        // Resume from what is already on disk.
                        if (have > 0L) req.header("Range", "bytes=$have-")

                        val call = http.newCall(req.build())
                        // Published so stopJob can abort it; cleared in the finally block whatever
                        // the response.
                        currentCall = call

                        val started =
                            try {
                                call.execute().use { res ->
                                    val body = res.body ?: return@use false

                                    val append: Boolean =
                                        when (res.code) {
                                            206 -> {
                                                // A 206 only counts if it starts where the part ends.
                                                val from = rangeStart(res.header("Content-Range"))
                                                // rangeStart gives -1 for a missing or unreadable
                                                // header, which never equals have, so such a 206 is
                                                // dropped. "bytes 500-999/1000" gives 500 and
                                                // matches only when 500 bytes are on disk.
                                                from == have
                                            }
                                            200 -> false
                                            else -> return@use false
                                        }

                                    // A 206 at the wrong offset is unusable; a 200 restarts from zero.
                                    if (res.code == 206 && !append) return@use false
                                    // A 200 means the server ignored Range and sends the whole
                                    // file, so the count restarts and the stream below opens
                                    // without append, truncating the part.
                                    if (!append) have = 0L

                                    FileOutputStream(part, append).use { out ->
                                        val buf = body.byteStream()
                                        val tmp = ByteArray(1 shl 16)
                                        onProgress(have, size)
                                        while (true) {
                                            // Lets pause, cancel and delete end the loop between
                                            // reads; a read that is blocked is ended by cancelling
                                            // currentCall instead.
                                            ensureActive()
                                            val n = buf.read(tmp)
                                            if (n < 0) break
                                            // The count is checked before the write, so an
                                            // overlong chunk never reaches the disk.
                                            have += n
                                            // More bytes than declared: not the expected file.
                                            if (have > size) throw IOException("longer than the manifest says")
                                            out.write(tmp, 0, n)
                                            onProgress(have, size)
                                        }
                                    }
                                    // True also when the stream ended early; the length check
                                    // below catches a short file.
                                    true
                                }
                            } finally {
                                currentCall = null
                            }

                        if (!started) continue
                    }

                    // Also reached without a request when the part already holds exactly size
                    // bytes, so a finished but unverified download goes straight to verification.
                    if (part.length() != size) continue // incomplete; try the next URL
                    onVerifying()
                    if (AssistantModel.verify(part, size, sha256)) return@withContext Outcome.DONE

                    // Complete but wrong: discard it.
                    part.delete()
                    // BAD_HASH is reported only if no URL gives a verified file and at least one
                    // complete file failed the hash; otherwise the result is FAILED.
                    sawBadHash = true
                } catch (_: IOException) {
                    // A cancelled request also ends in an IOException; stop here if cancelled.
                    ensureActive()
                    // Don't keep a part larger than the declared size.
                    if (part.isFile && part.length() > size) part.delete()
                }
            }

            if (sawBadHash) Outcome.BAD_HASH else Outcome.FAILED
        }

    /** Start offset from a `Content-Range` header, or -1 if it can't be read. **/
    fun rangeStart(contentRange: String?): Long =
        contentRange
            ?.trim()
            ?.let { Regex("""^bytes (\d+)-(\d+)/(\d+|\*)$""").find(it) }
            ?.groupValues
            ?.get(1)
            ?.toLongOrNull()
            ?: -1L

    /**
     * Result of fetch; the caller maps it onto State.
     */
    enum class Outcome { DONE, BAD_HASH, FAILED }
}
