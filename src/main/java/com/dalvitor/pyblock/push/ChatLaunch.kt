package com.dalvitor.pyblock.push

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** A chat notification opened the app: the root scaffold then shows the chat tab. */
object ChatLaunch {
    /** The extra chat notifications put on the intent that opens the app. */
    const val EXTRA = "pyblock_open_chat"

    val openInbox: MutableState<Boolean> = mutableStateOf(false)

    /** Notes an intent the activity was started (or brought forward) with. */
    fun fromIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA, false) == true) openInbox.value = true
    }
}
