/*
 * When the effect is disposed, it saves the current draft to SharedPreferences. The lounge flag,
 * read at that moment, decides whether the draft goes under the lounge key or the community key.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class CommunityDraftDispose(
    private val prefs: SharedPreferences,
    private val loungeNow: State<Boolean>,
    private val draftNow: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.edit()
            .putString(
                if (loungeNow.value) "draft.lounge" else "draft.community",
                draftNow.value,
            )
            .apply()
    }
}
