package com.dalvitor.pyblock.ui.stickers

import com.dalvitor.pyblock.data.chat.StickerRef

/** One row the picker flattens to: a section header ([Title]) or a strip of cells ([Cells]). */
sealed class PickerRow {
    /**
     * As a data class, two strips are equal only when both key and refs are equal.
     */
    data class Cells(val key: String, val refs: List<StickerRef>) : PickerRow()
    data class Title(val section: String) : PickerRow()
}
