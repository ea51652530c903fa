package com.dalvitor.pyblock.data.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.dalvitor.pyblock.data.model.AndroidVersion
import com.dalvitor.pyblock.data.model.ReleaseManifest
import com.dalvitor.pyblock.data.nostr.ReleaseAnnouncement
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The in-app updater. One object, because there is one APK being fetched and
 * one state worth holding.
 *
 * It finds out what is newest, pulls the file, checks it locally (hash, package,
 * version, signer, same signer as the installed app) and only then offers it
 * for installing.
 */
object AppUpdater {

    private const val TAG = "AppUpdater"

    private const val DIR = "updates"

    /** The primary manifest location. */
    const val MANIFEST_URL = "https://releases.example:8443/api/app/android_version.php"

    /** Tried when the primary manifest is missing or unusable. */
    const val MANIFEST_FALLBACK_URL = "https://releases.example:8443/api/releases.php?app=pyblock"

    /**
     * SHA-256 of the release signing certificate. A downloaded APK must be signed
     * by exactly this certificate, and a manifest naming another signer is refused.
     */
    const val RELEASE_CERT_SHA256 = "e80718578e4a6671c16a5e9b6f28e6d8fb6c362aa3cbeb2b87507429bf3cb1d6"

    /** 6 hours between automatic checks. */
    const val RECHECK_MS = 6L * 60 * 60 * 1000

    private const val MAX_TRIES = 6 // tries on the last source; earlier sources get 3
    /**
     * Written from the IO job and read on the caller's thread.
     */
    @Volatile internal var lastCheck = 0L

    /** What Settings and the dialog are drawn from. */
    sealed class State {
        object Idle : State()
        object Checking : State()
        data class Available(val v: AndroidVersion) : State()
        data class Downloading(
            val v: AndroidVersion, val done: Long, val total: Long,
            /** How many tries have failed so far on this source. */
            val retry: Int = 0,
        ) : State()
        data class Verifying(val v: AndroidVersion, val passed: List<Check> = emptyList()) : State()
        data class Ready(val v: AndroidVersion, val file: File, val passed: List<Check>) : State()
        data class Failed(
            val v: AndroidVersion?,
            val reason: Reason,
            val detail: String? = null,
            val passed: List<Check> = emptyList(),
            val failed: Check? = null,
        ) : State()
        object UpToDate : State()
    }

    enum class Reason { NO_CONNECTION, SERVER, CHECKSUM, NOT_OUR_APP, WRONG_SIGNER, STORAGE, NO_MANIFEST }

    /** The checks, in the order they run. */
    enum class Check { SHA256, PACKAGE, VERSION, SIGNER, SAME_AS_INSTALLED }

    internal val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * SupervisorJob keeps one failed job from cancelling the scope and every later launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /**
     * Unknown fields are ignored, and a wrong-typed or null value for a field with a default takes
     * the default.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    @Volatile
    var debugInstalledCode: Int? = null
        private set

    // 81 is the version code of this build
    internal val installedCode: Int get() = debugInstalledCode ?: 81

    /**
     * The version the current state is about: the one on offer, being downloaded,
     * verified, ready, or the one that failed.
     */
    fun latest(): AndroidVersion? = when (val s = _state.value) {
        is State.Available -> s.v
        is State.Downloading -> s.v
        is State.Verifying -> s.v
        is State.Ready -> s.v
        is State.Failed -> s.v
        else -> null
    }

    /** Below the floor: the installed build is older than the minimum supported one. */
    val isForced: Boolean
        get() = latest()?.let { installedCode < it.minSupportedVersionCode } ?: false

    /** Checks only when [RECHECK_MS] has passed since the last check. */
    fun checkIfDue(ctx: Context) {
        // lastCheck starts at 0, so the first call always checks. It only advances on a usable
        // answer, so a failed check is retried on the next call.
        if (System.currentTimeMillis() - lastCheck < RECHECK_MS) return
        check(ctx)
    }

    /** Fetch the manifest and decide. */
    fun check(ctx: Context, userAsked: Boolean = false) {
        val app = ctx.applicationContext
        // One job at a time. A check requested while a check or download runs is dropped.
        if (job?.isActive == true) return

        // A verified file waiting to be installed is kept unless the user asked
        // for a fresh check.
        if (_state.value is State.Ready && !userAsked) return

        // A newer release found here starts its download in the same job.
        job = scope.launch { checkTask(userAsked, app) }
    }

    private suspend fun checkTask(userAsked: Boolean, app: Context) {
        val m = fetchManifest(app)

        when {
            m != null && m.ok && m.available -> {
                // Only a usable answer counts as a check
                lastCheck = System.currentTimeMillis()
                if (Logic.isNewer(m, installedCode)) {
                    _state.value = State.Available(m)
                    runDownload(app, m)
                } else {
                    _state.value = State.UpToDate
                }
            }
            else -> {
                // Only report an error if the user asked for the check
                if (userAsked)
                    _state.value = State.Failed(null, Reason.SERVER, "no parseable manifest")
                else
                    _state.value = State.Idle
            }
        }
    }

    /**
     * Two sources, tried in order. A manifest only counts if [Logic.usable] accepts it;
     * anything else is treated as no answer from that source.
     */
    internal fun fetchManifest(app: Context): AndroidVersion? =
        runCatching { get(MANIFEST_URL)?.let { json.decodeFromString(AndroidVersion.serializer(), it) } }.getOrNull()
            ?.takeIf { Logic.usable(it) }
            ?: runCatching { get(MANIFEST_FALLBACK_URL)?.let { json.decodeFromString(ReleaseManifest.serializer(), it) } }
                .getOrNull()
                ?.toAndroidVersion(app.packageName)
                ?.takeIf { Logic.usable(it) }

    private fun get(url: String): String? {
        val req = Request.Builder().url(url)
            .header("Cache-Control", "no-cache")
            .build()
        // Any non-2xx status gives null, which fetchManifest treats as no answer; network
        // exceptions are caught there by runCatching.
        return http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
    }

    /** Start the download for a version we already know about. */
    fun download(ctx: Context) {
        val v = latest() ?: return
        val app = ctx.applicationContext
        // A running download is left alone, but a running check is cancelled and replaced.
        if (job?.isActive == true && _state.value is State.Downloading) return
        job?.cancel()
        job = scope.launch { downloadTask(app, v) }
    }

    private suspend fun downloadTask(app: Context, v: AndroidVersion) {
        runDownload(app, v)
    }

    fun cancel() {
        // The part file is kept, so a later download resumes from it.
        val j = job
        j?.cancel()
        latest()?.let { v ->
            _state.value = State.Available(v)
            // A blocking read or check only sees the cancel when it returns, and may write a state
            // first; the offer is put back once the cancelled job has ended.
            j?.invokeOnCompletion { if (job === j) _state.value = State.Available(v) }
        }
    }

    /** Give up on a failed download and go back to offering the update, if there is one. */
    fun dismissFailure() {
        val f = _state.value as? State.Failed ?: return
        // A failure with no version (no manifest) returns to Idle.
        _state.value = f.v?.let { State.Available(it) } ?: State.Idle
    }

    // ---------------------------------------------------------------------

    internal suspend fun runDownload(app: Context, v: AndroidVersion) {
        val sources = Logic.sources(v)
        if (sources.isEmpty()) {
            // Every listed URL was trimmed and refused by ReleaseAnnouncement.isAllowed, or none
            // was given.
            fail(v, Reason.SERVER, "no allowed APK URL")
            return
        }

        val part = partFile(app, v)
        var idx = 0

        while (true) {
            // Fewer tries on a host when there is another one to fall back to
            val maxTries = if (idx + 1 < sources.size) 3 else MAX_TRIES
            // fetchTo returns null only when the whole file is on disk, so verify runs only then.
            // Its null means Ready; otherwise its Failure is handled like a download failure.
            val failed = fetchTo(part, sources[idx], v, maxTries) ?: run {
                // fetchTo returned null: the whole file is down
                verify(app, v, part)
            }
            when {
                failed == null -> return
                // A Failure with no reason comes from verify finding a newer manifest. The state
                // is already Available for that release, so nothing is retried and nothing is
                // reported.
                failed.reason == null -> return
                else -> {
                    val next = Logic.nextSource(sources.size, idx, failed.reason)
                    if (next == null) {
                        _state.value = failed.toState(v)
                        Log.w(TAG, "update refused: ${failed.reason} ${failed.detail}")
                        return
                    }
                    Log.i(TAG, "source ${idx + 1} failed (${failed.reason}); trying the fallback host")
                    // The next host starts from an empty file. Bytes and an ETag from one host
                    // cannot be resumed against another.
                    part.delete(); File("${part.path}.etag").delete()
                    idx = next
                }
            }
        }
    }

    /**
     * Fetch one source into [part], resuming where a previous attempt stopped.
     * Returns null when the file is down, or a [Failure].
     */
    private suspend fun fetchTo(part: File, url: String, v: AndroidVersion, maxTries: Int): Failure? {
        val etag = File("${part.path}.etag")
        part.parentFile?.mkdirs()
        var tries = 0

        // Kept across tries, so the progress bar keeps a known total while reconnecting.
        var total = -1L
        while (true) {
            // Cancellation is not an IOException or ServerError, so it escapes the catches and
            // ends the loop.
            currentCoroutineContext().ensureActive()
            try {
                // Recomputed on every try from what is on disk, so a retry resumes instead of
                // starting over.
                var done = if (part.exists()) part.length() else 0L
                _state.value = State.Downloading(v, done, total, tries)

                val client = Request.Builder().url(url)
                if (done > 0) {
                    client.header("Range", "bytes=$done-")
                    // If-Range makes the server send the whole file if it changed since the part was written
                    if (etag.exists()) etag.readText().takeIf { it.isNotBlank() }
                        ?.let { client.header("If-Range", it) }
                }

                http.newCall(client.build()).execute().use { resp ->
                    // The requested range does not fit: start over from nothing
                    if (resp.code == 416) {
                        // The next try sees no part file and asks for the whole file; this counts
                        // as one of the tries.
                        part.delete(); etag.delete()
                        throw IOException("range")
                    }

                    // Only 200 (whole file) and 206 (range) are success
                    if (resp.code != 200 && resp.code != 206)
                        throw ServerError(resp.code)

                    val body = resp.body ?: throw IOException("empty body")
                    val ranged = resp.code == 206

                    // Stored on every response, so the next resume sends the ETag of the copy now
                    // on disk.
                    resp.header("ETag")?.let { etag.writeText(it) }

                    total = Logic.totalLength(resp.code, resp.header("Content-Range"), body.contentLength(), done)
                    // A 200 replaces the part file, so counting starts again
                    if (!ranged) done = 0L

                    // Appends only for a 206. A 200 truncates, since the server sent the whole
                    // file.
                    FileOutputStream(part, ranged).use { out ->
                        body.byteStream().use { input ->
                            val buf = ByteArray(64 * 1024)
                            // Starts at 0 even when resuming, so a resumed download reports on its
                            // first chunk.
                            var lastReported = 0L
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                val n = input.read(buf); if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                // Report progress every 256 KiB
                                if (done - lastReported > 256 * 1024) {
                                    _state.value = State.Downloading(v, done, total, tries)
                                    lastReported = done
                                }
                            }
                        }
                    }

                    // The body ended before the announced length
                    if (total > 0 && done < total) throw IOException("short read $done/$total")
                }
                return null
            } catch (e: IOException) {
                tries++
                if (tries >= maxTries) {
                    val message = e.message
                    // Storage is told apart only by the exception message. nextSource never moves
                    // to another host for STORAGE.
                    val reason = if (message != null && (message.contains("No space") || message.contains("ENOSPC")))
                        Reason.STORAGE
                    else
                        Reason.NO_CONNECTION
                    return Failure(reason, e.message)
                }
            } catch (e: ServerError) {
                // A 4xx is final for this source; anything else is retried until tries run out
                tries++
                if (tries >= maxTries || e.code in 400..499)
                    return Failure(Reason.SERVER, "HTTP ${e.code}")
            }
            // Waits after every failed try that did not return. Example: tries=1 gives 2000 ms,
            // tries=5 gives 2000 shl 4 = 32000, capped at 30000.
            delay(Logic.backoffMs(tries))
        }
    }

    /** Verify the downloaded file and either make it Ready or hand back a Failure. */
    private suspend fun verify(app: Context, v: AndroidVersion, part: File): Failure? {
        _state.value = State.Verifying(v)

        // A manifest fetch that fails here, or that answers with an older release, does not stop
        // verification; the manifest the download began with is used.
        val fresh = fetchManifest(app)?.takeIf { it.latestVersionCode >= v.latestVersionCode }
        if (fresh != null && fresh.latestVersionCode != v.latestVersionCode) {
            // The file we got is not the release being announced now
            part.delete(); File("${part.path}.etag").delete()
            // Only the offer is updated; a new download needs another call to download.
            _state.value = State.Available(fresh)
            return Failure(null)
        }

        // The fresh manifest, when there is one, has the same version code. Its hash is checked,
        // so a hash republished for that version wins.
        val verdict = verdict(app, part, fresh ?: v)

        _state.value = State.Verifying(v, verdict.passed)

        if (!verdict.ok) {
            part.delete(); File("${part.path}.etag").delete()
            return Failure(verdict.reason, verdict.detail, verdict.passed, verdict.failed)
        }

        // Verified
        val final = apkFile(app, v)
        // An earlier file for the same version is removed first, so the rename targets a free
        // name.
        final.delete()
        // The part file stays on disk, and STORAGE is never retried on another host.
        if (!part.renameTo(final)) return Failure(Reason.STORAGE)
        File("${part.path}.etag").delete()

        // Ready for the manifest it was checked against, which the installer checks it against again.
        _state.value = State.Ready(fresh ?: v, final, verdict.passed)
        return null
    }

    /** An HTTP status other than 200 or 206. */
    private class ServerError(val code: Int) : Exception("HTTP $code")

    private class Failure(
        val reason: Reason?,
        val detail: String? = null,
        val passed: List<Check> = emptyList(),
        val failed: Check? = null,
    ) {
        /**
         * Only reached when reason is set; runDownload returns earlier for a null reason.
         */
        fun toState(v: AndroidVersion) = State.Failed(v, reason!!, detail, passed, failed)
    }

    // --------------------------------------------------------------- verdict

    /**
     * Reads the archive and the installed package and runs [Logic.verify] on them.
     * Every check needs the one before it, so the first one that fails ends the run.
     */
    internal fun verdict(app: Context, f: File, v: AndroidVersion): Logic.Verdict {
        val pm = app.packageManager

        // A file the PackageManager cannot parse, or a failed call, gives null. The PACKAGE check
        // then fails with "not a readable APK".
        val archive = runCatching { facts(pm.getPackageArchiveInfo(f.path, signingFlags())) }.getOrNull()

        val installed = runCatching { facts(pm.getPackageInfo(app.packageName, signingFlags())) }.getOrNull()

        return Logic.verify(
            fileSha256 = Logic.sha256Hex(f),
            manifest = v, archive = archive,
            ourPackage = app.packageName,
            installedSigners = installed?.signers,
        )
    }

    @Suppress("DEPRECATION")
    private fun signingFlags(): Int =
        if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

    private fun facts(info: PackageInfo?): Logic.ApkFacts? {
        val p = info ?: return null
        // From API 28 signingInfo replaces the deprecated signatures field; both yield the
        // certificates that signed the APK contents.
        val signers: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28)
            p.signingInfo?.apkContentsSigners
        else @Suppress("DEPRECATION") p.signatures

        return Logic.ApkFacts(
            packageName = p.packageName,
            versionCode = if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong(),
            signers = (signers ?: emptyArray())
                .map { Logic.hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }.toSet(),
        )
    }

    private fun fail(v: AndroidVersion, r: Reason, detail: String? = null) {
        Log.w(TAG, "update failed: $r $detail")
        _state.value = State.Failed(v, r, detail)
    }

    /** Checks and helpers that need no Context, so a plain JVM test can reach them. */
    object Logic {

        data class ApkFacts(val packageName: String, val versionCode: Long, val signers: Set<String>)

        data class Verdict(
            val passed: List<Check>,
            val failed: Check?,
            val reason: Reason?,
            val detail: String?,
        ) {
            val ok get() = failed == null
        }

        /** A manifest line for the version already running is not news. */
        fun isNewer(v: AndroidVersion, installedCode: Int) =
            v.ok && v.available && v.latestVersionCode > installedCode

        fun apkName(code: Int) = "pyblock-$code.apk"

        /** Whether this manifest is good enough to act on. */
        fun usable(v: AndroidVersion) =
            v.ok && v.available && v.latestVersionCode > 0 &&
                ReleaseAnnouncement.isAllowed(v.apkUrl) && isSha256Hex(v.sha256)

        /** The allowed APK URLs, primary first, without duplicates. */
        fun sources(v: AndroidVersion): List<String> = listOf(v.apkUrl, v.apkUrlFallback)
            .map { it.trim() }
            .filter { ReleaseAnnouncement.isAllowed(it) }
            .distinct()

        /**
         * The source to try next, if there is one. Storage and manifest failures
         * are not about the host, so another source would not help.
         */
        fun nextSource(count: Int, idx: Int, reason: Reason): Int? =
            if (reason == Reason.STORAGE || reason == Reason.NO_MANIFEST) null
            else (idx + 1).takeIf { it < count }

        /**
         * Upper case is accepted; every comparison ignores case.
         */
        fun isSha256Hex(s: String) = s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

        /**
         * The full file length for the progress bar.
         *
         * The Content-Length of a 206 is the length of the range, not of the file,
         * so the total comes from Content-Range, or from the range length plus
         * what is already on disk, or is unknown (-1).
         */
        fun totalLength(code: Int, contentRange: String?, contentLength: Long, have: Long): Long =
            when {
                // Example: "bytes 1000-4999/5000" gives 5000. With no usable Content-Range, a
                // range length of 4000 and 1000 bytes on disk also give 5000. A "*" total is not a
                // number, so the fallback applies.
                code == 206 -> contentRange?.substringAfterLast('/')?.toLongOrNull()
                    ?: if (contentLength >= 0) contentLength + have else -1L
                else -> contentLength
            }

        /** Wait before the next try: 2, 4, 8, 16, then 30 seconds. */
        fun backoffMs(tries: Int): Long = (2_000L shl (tries - 1).coerceIn(0, 4)).coerceAtMost(30_000L)

        fun sha256Hex(f: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(f).use { input ->
                val buf = ByteArray(256 * 1024)
                while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
            }
            return hex(md.digest())
        }

        /**
         * Formatter treats a negative byte as unsigned, so -1 becomes "ff"; always two lowercase
         * digits per byte.
         */
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        fun verify(
            fileSha256: String, manifest: AndroidVersion, archive: ApkFacts?,
            ourPackage: String, installedSigners: Set<String>?,
            pinned: String = RELEASE_CERT_SHA256,
        ): Verdict {
            val passed = mutableListOf<Check>()

            // The format is checked again here, because Logic.verify can be called without going
            // through usable.
            if (!isSha256Hex(manifest.sha256) || !fileSha256.equals(manifest.sha256, ignoreCase = true))
                return Verdict(passed, Check.SHA256, Reason.CHECKSUM,
                    "got ${fileSha256.take(16)}…, published ${manifest.sha256.take(16)}…")
            passed += Check.SHA256

            if (archive == null || archive.packageName != ourPackage)
                return Verdict(passed, Check.PACKAGE, Reason.NOT_OUR_APP, archive?.packageName ?: "not a readable APK")
            passed += Check.PACKAGE

            if (archive.versionCode != manifest.latestVersionCode.toLong())
                return Verdict(passed, Check.VERSION, Reason.NOT_OUR_APP,
                    "APK is ${archive.versionCode}, manifest says ${manifest.latestVersionCode}")
            passed += Check.VERSION

            val pin = pinned.lowercase()
            val announced = manifest.signingCertSha256.trim().lowercase()
            // A manifest that names no signer is allowed; only a named signer that differs from
            // the pin is refused.
            if (announced.isNotEmpty() && announced != pin)
                return Verdict(passed, Check.SIGNER, Reason.WRONG_SIGNER, "manifest names signer ${announced.take(16)}…")
            // Set equality means the APK must carry exactly the pinned certificate. An extra
            // signer or no signer at all fails.
            if (archive.signers.map { it.lowercase() }.toSet() != setOf(pin))
                return Verdict(passed, Check.SIGNER, Reason.WRONG_SIGNER,
                    "APK signed by ${archive.signers.joinToString { it.take(16) + "…" }.ifEmpty { "nobody" }}")
            passed += Check.SIGNER

            // The installed app must carry the same signer, or the install would fail
            if (installedSigners != null && installedSigners.map { it.lowercase() }.toSet() == setOf(pin))
                passed += Check.SAME_AS_INSTALLED
            else
                return Verdict(passed, Check.SAME_AS_INSTALLED, Reason.WRONG_SIGNER,
                    "this app is signed by ${installedSigners?.joinToString { it.take(16) + "…" }?.takeIf { it.isNotEmpty() } ?: "an unknown key"}")

            return Verdict(passed, null, null, null)
        }
    }

    // ------------------------------------------------- files and installing

    private fun dir(app: Context) = File(app.filesDir, DIR)
    internal fun apkFile(app: Context, v: AndroidVersion) = File(dir(app), Logic.apkName(v.latestVersionCode))
    internal fun partFile(app: Context, v: AndroidVersion) = File(dir(app), Logic.apkName(v.latestVersionCode) + ".part")

    /** Deletes every file in the update directory whose name does not start with [keep]. */
    internal fun cleanup(app: Context, keep: String) {
        // Matching is by prefix, so keep "pyblock-82.apk" also keeps "pyblock-82.apk.part". A
        // missing directory gives null and nothing is deleted.
        dir(app).listFiles()?.forEach { f ->
            if (!f.name.startsWith(keep)) f.delete()
        }
    }

    fun canInstall(ctx: Context) = ctx.packageManager.canRequestPackageInstalls()

    /** Settings page for allowing installs from this app. */
    fun installPermissionIntent(ctx: Context) =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))

    /**
     * The installer intent for the ready file, verified once more right before it is handed over.
     *
     * A file that no longer passes is deleted and the state becomes Failed.
     * null means there is nothing to install, or what was found was not what was verified.
     */
    fun installIntent(ctx: Context): Intent? {
        val r = _state.value as? State.Ready ?: return null
        // The file is gone, so the update goes back to being offered and can be downloaded again.
        if (!r.file.exists()) { _state.value = State.Available(r.v); return null }

        val app = ctx.applicationContext
        // Checked against the version the file was made Ready for, since it may have changed on
        // disk since.
        val verdict = verdict(app, r.file, r.v)

        if (!verdict.ok) {
            r.file.delete()
            _state.value = State.Failed(r.v, verdict.reason!!, verdict.detail, verdict.passed, verdict.failed)
            return null
        }

        // The authority has to match the one the FileProvider is registered under, or this throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", r.file)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // ------------------------------------------------ the prompt's visibility

    private val _openRequest = MutableStateFlow(false)
    val openRequest: StateFlow<Boolean> = _openRequest.asStateFlow()
    fun requestOpen() { _openRequest.value = true }
    fun consumeOpen() { _openRequest.value = false }

    /** Does nothing in this build; the installed version code is never overridden. */
    fun setDebugInstalledCode(v: Int?) {
    }
}
