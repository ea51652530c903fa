package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import com.dalvitor.pyblock.data.assistant.ScamShield
import kotlin.Pair

/**
 * Runs [ScamShield.check] on a message and its author, yielding the verdict together
 * with the signals it was based on.
 */
suspend fun scamCheck(
    ctx: Context,
    text: String,
    senderName: String?,
    senderPubkey: String,
    assistantCtx: ScamShield.Ctx,
): Pair<ScamShield.Verdict, ScamShield.Signals?>? = ScamShield.check(ctx, text, senderName, senderPubkey, assistantCtx)
