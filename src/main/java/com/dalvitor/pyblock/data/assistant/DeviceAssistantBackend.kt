/*
 * Decides whether an on-device model can serve the assistant, loads it, warms each feature's
 * system prompt and runs grammar-constrained generation for scam checks and send notes. All model
 * work is queued on one single-thread executor in the companion, so loading, warming, generating
 * and unloading run one at a time. The companion holds state that every instance shares: the
 * active runtime, the set of warmed prompts, the in-flight prepare future, the keeper count and
 * the idle timer. After each load or answer the idle timer restarts, and unless a screen holds a
 * keep the model is unloaded two minutes after its last use. attach must run first, because until
 * then every presence check fails.
 */
package com.dalvitor.pyblock.data.assistant

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

// Runs the model on the phone.
class DeviceAssistantBackend internal constructor(
    internal val runtime: ModelRuntime = NativeModelRuntime,
    private val files: ModelFiles = PhoneModelFiles
) : AssistantBackend {

    /**
     * availability, prepare and run all check present, manifest and installed before they touch
     * the runtime.
     */
    internal interface ModelFiles {
        fun present(): Boolean
        fun manifest(): AssistantModel.Manifest?
        fun installed(m: AssistantModel.Manifest): Boolean
        fun ramOk(m: AssistantModel.Manifest): Boolean
        fun path(m: AssistantModel.Manifest): String
        // At least one thread, at most the manifest's thread count.
        fun threads(m: AssistantModel.Manifest): Int = performanceCores().coerceIn(1, m.threads)
    }

    /**
     * Every lookup goes through appContext, so before attach each check reports false or null.
     * path alone uses !! and throws instead.
     */
    internal object PhoneModelFiles : ModelFiles {
        override fun present() = appContext != null
        override fun manifest() = appContext?.let { AssistantModel.manifest(it) }
        override fun installed(m: AssistantModel.Manifest) =
            appContext?.let { AssistantModel.installed(it, m) } ?: false
        override fun ramOk(m: AssistantModel.Manifest) =
            appContext?.let { AssistantModel.ramOk(it, m) } ?: false
        override fun path(m: AssistantModel.Manifest) =
            AssistantModel.file(appContext!!, m).absolutePath
    }

    /**
     * Eligibility is checked before language, and language before installation. For example, on a
     * qualifying phone whose app language is not in the manifest, the result is LANGUAGE even when
     * the model is not installed.
     */
    override suspend fun availability(appLanguage: String): AssistantState {
        if (!files.present()) return AssistantState.Unavailable(UnavailableReason.DEVICE_NOT_ELIGIBLE)
        val m = files.manifest() ?: return AssistantState.Unavailable(UnavailableReason.OTHER)
        if (!runtime.supported() || !files.ramOk(m)) {
            return AssistantState.Unavailable(UnavailableReason.DEVICE_NOT_ELIGIBLE)
        }
        // Gate on the app UI language, not the device one.
        if (appLanguage !in m.languages) {
            return AssistantState.Unavailable(UnavailableReason.LANGUAGE)
        }
        return if (files.installed(m)) AssistantState.Ready
        else AssistantState.Unavailable(UnavailableReason.MODEL_NOT_READY)
    }

    // The system prompt of a feature in the app language.
    fun system(f: AssistantFeature, appLanguage: String): String {
        // The instructions take the language code, while the grammar hint takes the readable name
        // built from it.
        val language = LocalAssistant.languageName(appLanguage)
        return when (f) {
            AssistantFeature.SCAM_CHECK ->
                LocalAssistant.scamInstructions(appLanguage) + "\n" + AssistantGrammar.scamHint(language)
            AssistantFeature.SEND_NOTE ->
                LocalAssistant.noteInstructions(appLanguage) + "\n" + AssistantGrammar.noteHint(language)
        }
    }

    // Loads the model and warms the system prompt of each feature. The language is folded
    // into the system prompt, so a different language is a different prompt to warm.
    override fun prewarm(features: Set<AssistantFeature>, appLanguage: String) {
        // Failures are swallowed, and the call returns at once while loading and warming continue
        // on the model thread.
        runCatching {
            prepare(features.map { system(it, appLanguage) })
        }
    }

    override fun keepLoaded(on: Boolean) = keep(on)

    override suspend fun awaitLoaded(appLanguage: String): Boolean {
        return try {
            // An empty list warms nothing, so this only starts a load when none is loaded or
            // running. Otherwise it reuses the running future or gets an already-completed true.
            val warm = prepare(emptyList()) ?: return false
            if (warm.isDone) warm.getNow(false)
            else suspendCancellableCoroutine { cont ->
                warm.whenComplete { ok, _ -> if (cont.isActive) cont.resume(ok == true) }
            }
        } catch (e: CancellationException) {
            // Rethrown so that the caller's coroutine cancellation propagates instead of being
            // reported as false.
            throw e
        } catch (e: Throwable) {
            false
        }
    }

    override fun lastTiming(): Timing? {
        val s = runtime.lastStats
        // Fewer than six stats means no timing, and values beyond the sixth are ignored.
        if (s.size < 6) return null
        return Timing(s[0], s[1], s[2], s[3], s[4], s[5])
    }

    // Loads the model if needed and warms the prompts not warmed yet. Returns null when the
    // model can't run here, otherwise a future that tells whether it got ready.
    private fun prepare(systems: List<String>): CompletableFuture<Boolean>? {
        if (!files.present()) return null
        val m = files.manifest() ?: return null
        if (!files.installed(m) || !runtime.supported()) return null
        synchronized(lock) {
            val running = preparing?.takeIf { !it.isDone }
            val cold = systems.filter { it !in warmed }
            // Suppose two prompts are passed and one is already warmed: the other is cold, so a
            // new task is queued behind any running one. With nothing cold and a prepare still
            // running, that future is returned. With nothing cold and the model loaded, an
            // already-completed true is returned.
            if (cold.isNotEmpty() || (running == null && !runtime.loaded)) {
                val next = CompletableFuture<Boolean>()
                preparing = next
                worker.execute {
                    try {
                        ensureLoaded(m)
                        for (s in cold) {
                            // Checked again because an earlier queued task may have warmed this
                            // prompt in the meantime.
                            if (s !in warmed) {
                                System.nanoTime()
                                // A prompt whose warm reports false stays out of warmed, so the
                                // next prepare tries it again.
                                if (runtime.warm(s, WARM_MS)) warmed.add(s)
                            }
                        }
                        next.complete(true)
                    } catch (t: Throwable) {
                        // A failed load completes the future with false, not with an exception.
                        next.complete(false)
                    }
                }
                return next
            }
            return running ?: CompletableFuture.completedFuture(true)
        }
    }

    override suspend fun scamVerdict(
        r: ScamRequest,
        instructions: String,
        prompt: String
    ): ScamVerdict {
        val lang = LocalAssistant.appLanguage()
        // The warmed set is keyed by the whole system string, so only an identical string here
        // counts as already warmed.
        val instr = instructions + "\n" +
            AssistantGrammar.scamHint(LocalAssistant.languageName(lang))
        val out = run(instr, prompt, AssistantGrammar.scam(lang), maxTokens = 160, timeoutMs = LocalAssistant.scamTimeoutMs)
        return AssistantOutput.scamVerdict(out) ?: throw IllegalStateException("unreadable answer")
    }

    override suspend fun sendNote(
        r: SendNoteRequest,
        instructions: String,
        prompt: String
    ): SendNote {
        val lang = LocalAssistant.appLanguage()
        val instr = instructions + "\n" +
            AssistantGrammar.noteHint(LocalAssistant.languageName(lang))
        // Notes get a larger token budget than scam verdicts (384 against 160), and they have
        // their own timeout.
        val out = run(instr, prompt, AssistantGrammar.note(lang), maxTokens = 384, timeoutMs = LocalAssistant.noteTimeoutMs)
        return AssistantOutput.sendNote(out) ?: throw IllegalStateException("unreadable answer")
    }

    // One pipeline for everything that touches the model: loading, warming and answering
    // are all work on the model thread, so they can never overlap.

    internal fun ensureLoaded(m: AssistantModel.Manifest) {
        // Runs on the model thread. The thread count is the smallest of the performance cores, the
        // manifest's threads and the processors; for example, 8 processors, 4 fast cores and a
        // manifest limit of 6 give 4.
        if (!runtime.loaded) {
            val t = files.threads(m).coerceAtMost(Runtime.getRuntime().availableProcessors())
            val t0 = System.nanoTime()
            val ok = runtime.load(files.path(m), t, m.contextTokens)
            log("assistant load: " + (if (ok) "" else "failed ") +
                ((System.nanoTime() - t0) / 1_000_000) + " ms threads=" + t)
            if (!ok) throw IllegalStateException("model did not load")
            // Prompts warmed into an earlier load are forgotten once the model is freshly loaded.
            warmed.clear()
        }
        // Recorded so that the companion's unload paths can reach the runtime.
        active = runtime
        scheduleIdle()
    }

    private suspend fun run(
        system: String,
        user: String,
        grammar: String,
        maxTokens: Int,
        timeoutMs: Long
    ): String {
        if (!files.present()) throw IllegalStateException("no app")
        val m = files.manifest() ?: throw IllegalStateException("no manifest")
        if (!files.installed(m)) throw IllegalStateException("model not on the phone")
        return suspendCancellableCoroutine { cont ->
            val generating = AtomicBoolean(false)
            val task = worker.submit(Runnable {
                try {
                    // Skips the whole job if the caller was cancelled while it was still queued.
                    if (!cont.isActive) return@Runnable
                    ensureLoaded(m)
                    synchronized(generating) {
                        // Checking under the same lock that the cancellation handler takes means
                        // that either the handler sees generating set or this task sees the caller
                        // inactive. runtime.cancel therefore only stops this caller's generation.
                        if (!cont.isActive) return@Runnable
                        generating.set(true)
                    }
                    val answer = try {
                        runtime.generate(
                            system, user, m.assistantPrefix, grammar, maxTokens, timeoutMs.toInt()
                        )
                    } finally {
                        synchronized(generating) { generating.set(false) }
                    }
                    // A successful answer means this system prompt is now warm.
                    if (answer != null) warmed.add(system)
                    scheduleIdle()
                    if (answer != null) cont.resume(answer)
                    else cont.resumeWithException(IllegalStateException("no answer"))
                } catch (t: Throwable) {
                    // A CancellationException from the runtime is wrapped so it reaches the caller
                    // as a failure rather than as coroutine cancellation.
                    if (cont.isActive) cont.resumeWithException(
                        if (t is CancellationException) IllegalStateException(t) else t
                    )
                }
            })
            // Stops this caller's generation if it is running and drops the task if it is still
            // queued, without interrupting the thread.
            cont.invokeOnCancellation {
                synchronized(generating) { if (generating.get()) runtime.cancel() }
                task.cancel(false)
            }
        }
    }

    companion object {
        // Idle: held for this long after the last use, then dropped until the next one.
        const val IDLE_MS = 2L * 60_000
        const val WARM_MS = 15_000

        /**
         * Null until the first load, so unloadNow and trimMemory have nothing to drop before then.
         */
        @Volatile
        private var active: ModelRuntime? = null

        @Volatile
        var appContext: Context? = null

        @Volatile
        private var idle: ScheduledFuture<*>? = null

        // Guarded by lock.
        private var preparing: CompletableFuture<Boolean>? = null

        /**
         * A daemon thread, so it never keeps the process alive. Its single thread is what puts
         * model work in strict order.
         */
        private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "assistant-model").apply { isDaemon = true }
        }

        private val lock = Any()

        /**
         * Cleared on every fresh load and every unload.
         */
        internal val warmed: MutableSet<String> = Collections.synchronizedSet(HashSet())

        // Screens that want the model kept resident.
        private val keepers = AtomicInteger()

        fun attach(ctx: Context) {
            // The first attach wins, and it keeps the application context rather than the one
            // passed in.
            if (appContext == null) {
                appContext = ctx.applicationContext
            }
        }

        fun unloadNow() {
            val r = active ?: return
            // Cancelling first stops a running generation, so the queued unload does not wait
            // behind a long answer. It then waits up to ten seconds, and a timeout or failure is
            // swallowed.
            r.cancel()
            runCatching {
                worker.submit(Runnable { unload(r, "deleted") }).get(10L, TimeUnit.SECONDS)
            }
        }

        // Unloads only on TRIM_MEMORY_RUNNING_CRITICAL (15) or TRIM_MEMORY_COMPLETE (80) and up.
        fun trimMemory(level: Int) {
            if (level != 15 && level < 80) return
            val r = active ?: return
            // Queued, so the unload waits for any load or answer already on the model thread.
            worker.execute { unload(r, "trim") }
        }

        private fun unload(r: ModelRuntime, why: String) {
            // An earlier unload, such as a trim before the idle timer fired, leaves nothing to do.
            if (!r.loaded) return
            r.unload()
            warmed.clear()
            log("assistant unload: $why")
        }

        internal fun scheduleIdle() {
            // Each use pushes the deadline back. cancel(false) does not interrupt an unload that
            // has already started.
            idle?.cancel(false)
            val r = active ?: return
            idle = worker.schedule(Runnable {
                // The keeper count is read when the timer fires, so a keep taken in the meantime
                // prevents the unload. The timer is then not rearmed until the keep is released.
                if (keepers.get() == 0) unload(r, "idle")
            }, IDLE_MS, TimeUnit.MILLISECONDS)
        }

        internal fun keep(on: Boolean) {
            if (on) {
                keepers.incrementAndGet()
            } else if (keepers.updateAndGet { (it - 1).coerceAtLeast(0) } == 0) {
                worker.execute { scheduleIdle() }
            }
        }

        // Counts the cores faster than the slowest ones; if all are alike, all of them.
        fun performanceCores(maxFreqs: List<Long> = cpuMaxFreqs()): Int {
            val cores = Runtime.getRuntime().availableProcessors()
            // For example, frequencies 1800, 1800, 2400, 2400 and 3000 give a lowest of 1800 and
            // three faster cores. Five equal values give five. If none are readable, every
            // available processor is counted.
            val known = maxFreqs.filter { it > 0L }
            if (known.isEmpty()) return cores
            val low = known.min()
            val big = known.count { it > low }
            return if (big == 0) known.size else big
        }

        private fun cpuMaxFreqs(): List<Long> = runCatching {
            (0 until Runtime.getRuntime().availableProcessors()).map { cpu ->
                runCatching {
                    // A core whose file is unreadable reads as 0, which the filter above then
                    // drops.
                    File("/sys/devices/system/cpu/cpu$cpu/cpufreq/cpuinfo_max_freq").readText().trim().toLong()
                }.getOrDefault(0L)
            }
        }.getOrDefault(emptyList())

        internal fun log(line: String) {
            // A failing Log call never breaks the model work around it.
            runCatching { Log.i("PyBLOCKassistant", line) }
        }
    }
}
