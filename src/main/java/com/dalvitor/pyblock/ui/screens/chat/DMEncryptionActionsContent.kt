/*
 * Lets Compose call the encryption-actions UI through a plain two-argument function object, so the
 * client, clipboard manager, two strings, four callbacks and the state are all fixed when the
 * object is built.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.dalvitor.pyblock.data.nostr.NostrClient

/** Composable content lambda; forwards its captured values with the composer and change flags. */
class DMEncryptionActionsContent(
    val client: NostrClient,
    val first: String,
    val manager: ClipboardManager,
    val second: String,
    val function: () -> Unit,
    val function1: () -> Unit,
    val function2: () -> Unit,
    val function3: () -> Unit,
    val state: MutableState<*>
) : Function2<Any?, Any?, Any?> {
    /**
     * A p1 that is not a Composer, or a p2 that is not a non-null Int, makes the cast throw.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Arguments go in the order encryptionActionsContent declares them.
        return encryptionActionsContent(
            client, first, manager, second, function, function1, function2, function3, state,
            p1 as Composer, p2 as Int
        )
    }
}
