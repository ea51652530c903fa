package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import com.dalvitor.pyblock.data.nostr.NostrClient

/** Composable content lambda; forwards its captured values with the composer and change flags. */
class DMEncryptionInfoContent(
    val first: String,
    val client: NostrClient,
    val second: String,
    val flag: Boolean,
    val third: String,
    val items: List<*>,
    val state: State<*>
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be a Composer and p2 an Int; any other argument type throws ClassCastException
        // before the content function runs.
        return encryptionInfoContent(
            first, client, second, flag, third, items, state,
            p1 as Composer, p2 as Int
        )
    }
}
