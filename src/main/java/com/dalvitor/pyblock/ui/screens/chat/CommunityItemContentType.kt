package com.dalvitor.pyblock.ui.screens.chat

// Maps a list index to the content type of the row at that index.
internal class CommunityItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatRow>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items; contentType receives the row itself.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
