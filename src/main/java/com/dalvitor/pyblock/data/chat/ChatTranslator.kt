package com.dalvitor.pyblock.data.chat

import android.content.Context
import android.icu.util.ULocale
import android.os.Build
import android.os.CancellationSignal
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextLanguage
import android.view.translation.TranslationCapability
import android.view.translation.TranslationContext
import android.view.translation.TranslationManager
import android.view.translation.TranslationRequest
import android.view.translation.TranslationRequestValue
import android.view.translation.TranslationResponse
import android.view.translation.TranslationSpec
import android.view.translation.Translator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.coroutines.resume

/**
 * Chat translation, on-device.
 *
 * Two engines sit behind one facade:
 *  1. OPUS-MT through [Bergamot], when it is available and has a route for the pair.
 *  2. Android's on-device [Translator] (API 31+) for whatever Bergamot can't answer.
 *
 * Language tags are normalised through [languageOf] / [TranslationModels.lang] so
 * both engines can be compared on bare codes.
 */
object ChatTranslator {

    sealed class Result {
        /** Translated text ready to show. */
        data class Done(val text: String) : Result()

        /** Source is already the target — nothing to do. */
        object SameLanguage : Result()

        /** No translation could be produced for this line. */
        object Unavailable : Result()

        /**
         * These models aren't installed yet; [bytes] is what they take to download.
         * Re-invoking [translate] once they are installed proceeds. [source] is the
         * resolved source-language code.
         */
        data class NeedsModels(
            val keys: List<String>,
            val bytes: Long,
            val source: String? = null,
        ) : Result()

        /**
         * The source language couldn't be determined; [options] are the languages
         * the user can pick from.
         */
        data class NeedsSource(val options: List<String>) : Result()
    }

    /** The distinct outcomes of routing one chat line through Bergamot. */
    sealed class Plan {
        /** Source is the target — nothing to translate. */
        object Same : Plan()

        /** No way to the target from this tongue. */
        object NoRoute : Plan()

        /** The source can't be named yet — ask. */
        data class AskSource(val options: List<String>) : Plan()

        /** Cleared to translate: [source] resolved, [keys] the models to run. */
        data class Route(val source: String, val keys: List<String>) : Plan()
    }

    /**
     * Chat translation works when Bergamot is available or the OS offers on-device
     * translation capabilities. The answer is cached after the first check.
     */
    @Volatile private var supportedCache: Boolean? = null

    fun supported(ctx: Context): Boolean {
        // The cache is written without a lock, so two threads racing here may both run the check;
        // whichever writes last wins.
        supportedCache?.let { return it }
        val value = Bergamot.available() ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                runCatching { capabilities(ctx).isNotEmpty() }.getOrDefault(false))
        supportedCache = value
        return value
    }

    /** On-device text-to-text capabilities, minus the pairs the device can't offer. */
    internal fun capabilities(ctx: Context): Set<TranslationCapability> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return emptySet()
        // Pairs that still need a download count as capabilities; only STATE_NOT_AVAILABLE is
        // dropped.
        return ctx.getSystemService(TranslationManager::class.java)
            ?.getOnDeviceTranslationCapabilities(TranslationSpec.DATA_FORMAT_TEXT, TranslationSpec.DATA_FORMAT_TEXT)
            ?.filter { it.state != TranslationCapability.STATE_NOT_AVAILABLE }
            ?.toSet()
            .orEmpty()
    }

    /** Normalise an OS language tag ("en-US", "zh-Hant", "pt_BR") to a bare code. */
    fun languageOf(code: String): String =
        code.substringBefore('-').substringBefore('_').lowercase()

    /** Every language that has a Bergamot route to [target]. */
    fun sourceOptions(reg: TranslationModels.Registry, target: String): List<String> {
        val dst = TranslationModels.lang(target)
        // The target itself is never offered as a source.
        return TranslateTarget.languages.map { it.code }.filter {
            it != dst && TranslationModels.route(reg, it, dst) != null
        }
    }

    /**
     * Run the whole decision. [systemGuess] is invoked at most once, and only when
     * neither [from] nor [LangGuess] names a routable source.
     */
    fun plan(
        reg: TranslationModels.Registry,
        text: String,
        target: String,
        from: String?,
        systemGuess: () -> String?,
    ): Plan {
        val dst = TranslationModels.lang(target)

        // A guessed source only counts when it can reach the target.
        val routable: (String) -> Boolean = { it == dst || TranslationModels.route(reg, it, dst) != null }
        // An explicit source is taken as given, even without a route; only guessed sources must
        // reach the target. A source equal to the target counts as routable so it can end as Same.
        val src = from?.let(TranslationModels::lang)
            ?: LangGuess.detect(text)?.takeIf(routable)
            ?: systemGuess()?.let(TranslationModels::lang)?.takeIf(routable)
            ?: return sourceOptions(reg, dst).let { if (it.isEmpty()) Plan.NoRoute else Plan.AskSource(it) }

        if (src == dst) return Plan.Same

        // An explicit source with no route lands here. Bergamot then returns null and the OS
        // translator gets its turn.
        val keys = TranslationModels.route(reg, src, dst) ?: return Plan.NoRoute
        return Plan.Route(src, keys)
    }

    /**
     * Translate [text] into [targetCode]: Bergamot first, then the OS translator.
     * Never throws; any failure comes back as [Result.Unavailable].
     */
    suspend fun translate(ctx: Context, text: String, targetCode: String, from: String? = null): Result =
        withContext(Dispatchers.Default) {
            // Blank input is rejected before either engine is touched.
            if (text.isBlank()) return@withContext Result.Unavailable
            if (Bergamot.available()) {
                bergamot(ctx, text, targetCode, from)?.let { return@withContext it }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return@withContext Result.Unavailable
            runCatching<Result> {
                val target = languageOf(targetCode)
                val caps = capabilities(ctx)
                // The OS path uses the same source order as Bergamot: the hint, then LangGuess,
                // then the classifier. Here a guess is not checked against the capabilities first.
                val source = from?.let(::languageOf)
                    ?: LangGuess.detect(text)
                    ?: detect(ctx, text)
                    // Unknown source: offer every language the OS can turn into the target.
                    ?: return@runCatching caps
                        .filter { languageOf(it.targetSpec.locale.language) == target }
                        .map { languageOf(it.sourceSpec.locale.language) }
                        .filter { it != target }
                        .distinct()
                        .let { if (it.isEmpty()) Result.Unavailable else Result.NeedsSource(it) }
                // Same-language is checked before the capability lookup, since no capability maps
                // a language onto itself.
                if (source == target) return@runCatching Result.SameLanguage

                val cap = caps.firstOrNull {
                    languageOf(it.sourceSpec.locale.language) == source &&
                        languageOf(it.targetSpec.locale.language) == target
                } ?: return@runCatching Result.Unavailable

                // A translation running past 30 seconds yields null, which becomes Unavailable.
                // The timeout cancels the coroutine, and that fires the CancellationSignal in run.
                val out = withTimeoutOrNull(30_000L) {
                    run(ctx, cap.sourceSpec.locale, cap.targetSpec.locale, text)
                }
                if (out.isNullOrBlank()) Result.Unavailable else Result.Done(out)
            }.getOrDefault(Result.Unavailable)
        }

    /**
     * Bergamot's answer for [text], or null when it has no route and the OS
     * translator should be tried instead.
     */
    internal fun bergamot(ctx: Context, text: String, target: String, hinted: String?): Result? {
        val reg = TranslationModels.registry(ctx)
        // The lambda defers the system classifier, so it runs only when neither the hint nor
        // LangGuess settles the source.
        return when (val p = plan(reg, text, target, hinted) { detect(ctx, text) }) {
            Plan.Same -> Result.SameLanguage
            // Null rather than Unavailable, so translate falls through to the OS engine.
            Plan.NoRoute -> null
            is Plan.AskSource -> Result.NeedsSource(p.options)
            is Plan.Route -> {
                val missing = p.keys.filterNot { TranslationModels.installed(ctx, it) }
                if (missing.isNotEmpty())
                    Result.NeedsModels(missing, TranslationModels.missingBytes(reg, missing) { false }, p.source)
                else Bergamot.translate(ctx, p.keys, text.take(2000))
                    ?.let(Result::Done) ?: Result.Unavailable
            }
        }
    }

    /**
     * The system text classifier's guess at [text]'s language, when its top
     * hypothesis is confident enough; null otherwise or on any failure.
     */
    internal fun detect(ctx: Context, text: String): String? =
        runCatching {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@runCatching null
            val mgr = ctx.getSystemService(TextClassificationManager::class.java) ?: return null
            mgr.textClassifier
                .detectLanguage(
                    TextLanguage.Request.Builder(text.take(1000)).build(),
                ).run {
                    // The classifier may return no hypotheses at all. Only the top one is used,
                    // and only at confidence 0.5 or more. For example, 0.49 yields null.
                    if (localeHypothesisCount == 0) return@run null
                    val top = getLocale(0)
                    if (getConfidenceScore(top) >= 0.5f) languageOf(top.language) else null
                }
        }.getOrNull()

    /**
     * Android's on-device translator (API 31+). Null when the service or a
     * translator for the pair is unavailable, or the request doesn't succeed.
     */
    internal suspend fun run(ctx: Context, src: ULocale, dst: ULocale, text: String): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        val manager = ctx.getSystemService(TranslationManager::class.java) ?: return null
        // Each call gets its own executor, shut down in finally on every path.
        val exec = Executors.newSingleThreadExecutor()
        var client: Translator? = null
        return try {
            val spec = TranslationContext.Builder(
                TranslationSpec(src, TranslationSpec.DATA_FORMAT_TEXT),
                TranslationSpec(dst, TranslationSpec.DATA_FORMAT_TEXT),
            ).build()
            // The callback receives null when no translator exists for the pair. It runs on the
            // calling thread, as exec may already be shut down, so a translator that arrives after
            // the coroutine was cancelled is destroyed.
            val translator = suspendCancellableCoroutine<Translator?> { cont ->
                manager.createOnDeviceTranslator(spec, Executor(Runnable::run)) { c ->
                    cont.resume(c) { _, t, _ -> runCatching { t?.destroy() } }
                }
            } ?: return null
            client = translator

            val request = TranslationRequest.Builder()
                .setTranslationRequestValues(listOf(TranslationRequestValue.forText(text)))
                .build()
            val response = suspendCancellableCoroutine<TranslationResponse> { cont ->
                val cancel = CancellationSignal().also {
                    // Cancelling the coroutine also cancels the OS request, so a timeout does not
                    // leave it running.
                    cont.invokeOnCancellation { _ -> it.cancel() }
                }
                translator.translate(request, cancel, exec) { r ->
                    if (cont.isActive) cont.resume(r)
                }
            }
            if (response.translationStatus == TranslationResponse.TRANSLATION_STATUS_SUCCESS) {
                // Only one value was sent in the request, so only the first response value is
                // read. An empty response gives null.
                response.translationResponseValues.takeIf { it.size() > 0 }
                    ?.valueAt(0)?.text?.toString()
            } else null
        } finally {
            // A failing destroy is swallowed so it cannot skip the executor shutdown or replace
            // the result.
            runCatching { client?.destroy() }
            exec.shutdown()
        }
    }
}
