package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chat.ChatTranslator
import com.dalvitor.pyblock.data.chat.TranslateTarget
import com.dalvitor.pyblock.data.chat.TranslationModels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Per-message on-device translation, owning the translate/download concern. NOT persisted —
 * translations are ephemeral and per-message ([translated] is null = not shown).
 */
@Stable
class MsgTranslation {
    var translated by mutableStateOf<String?>(null)
    var note by mutableStateOf<Int?>(null)
    /** Set when offline model(s) must be downloaded to translate. */
    var ask by mutableStateOf<ChatTranslator.Result.NeedsModels?>(null)
    /** Non-null = the source language couldn't be detected; ask the user to pick which to translate FROM. */
    var askSource by mutableStateOf<List<String>?>(null)
    /** Download progress % while fetching an offline model (null = idle). */
    var pct by mutableStateOf<Int?>(null)
    val showing get() = translated != null

    fun toggle(ctx: Context, scope: CoroutineScope, text: String) {
        // Hiding clears the note too; ask, askSource and pct are left as they are.
        if (showing) { translated = null; note = null } else translate(ctx, scope, text, from = null)
    }

    fun translate(ctx: Context, scope: CoroutineScope, text: String, from: String?) {
        scope.launch {
            // from = null leaves source detection to the translator; if detection fails,
            // NeedsSource hands the options to askSource for the user to choose.
            when (val r = ChatTranslator.translate(ctx, text, TranslateTarget.current(ctx), from = from)) {
                is ChatTranslator.Result.Done -> { translated = r.text; note = null }
                ChatTranslator.Result.SameLanguage -> note = R.string.chat_translate_same
                ChatTranslator.Result.Unavailable -> note = R.string.chat_translate_unavailable
                is ChatTranslator.Result.NeedsModels -> ask = r
                is ChatTranslator.Result.NeedsSource -> askSource = r.options
            }
        }
    }

    /** Download the offline model(s) then auto-translate, with progress (called on consent). */
    fun download(ctx: Context, scope: CoroutineScope, text: String) {
        // Clearing ask before launching means a second consent tap returns here instead of
        // starting another download.
        val need = ask ?: return
        ask = null
        scope.launch {
            pct = 0; note = null
            // Progress is a rounded-down percent, e.g. 3 of 8 units gives 37; a zero total reports
            // 0 instead of dividing by zero.
            val out = TranslationModels.download(ctx, need.keys) { d, t -> pct = if (t > 0) (d * 100 / t).toInt() else 0 }
            pct = null
            when (out) {
                // Retries with need.source as the source language now that the models are present.
                TranslationModels.Outcome.Done -> translate(ctx, scope, text, need.source)
                TranslationModels.Outcome.Failed -> note = R.string.chat_tr_download_failed
            }
        }
    }
}
