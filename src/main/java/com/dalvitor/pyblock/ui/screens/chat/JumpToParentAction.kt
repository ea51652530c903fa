/*
 * Scrolls the pinned chat list to the message whose id is pid, marks it as highlighted, and clears
 * the highlight after 1.4 seconds.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.data.nostr.DMMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class JumpToParentAction(
    private val thread: List<DMMessage>,
    private val pid: String?,
    private val listScope: CoroutineScope,
    private val pin: PinnedChat,
    private val highlighted: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val idx = thread.indexOfFirst { it.id == pid }
        // Does nothing when pid is null or no message in the thread has that id.
        if (pid != null && idx >= 0) {
            listScope.launch {
                pin.listState.animateScrollToItem(idx + 1)
                highlighted.value = pid
                delay(1400)
                // Clears only if nothing else was highlighted meanwhile, so a second jump within
                // 1.4 s keeps its own highlight.
                if (highlighted.value == pid) highlighted.value = null
            }
        }
    }
}
