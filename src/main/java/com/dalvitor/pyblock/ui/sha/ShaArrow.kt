package com.dalvitor.pyblock.ui.sha

/** Arrow glyph kinds. */
enum class ShaArrow { OUT, IN, BACK, ALERT }
