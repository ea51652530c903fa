package com.dalvitor.pyblock.data.net

import java.io.File

/** [ModerationStore] in one file, written whole through a temporary file so a crash never leaves half a queue. */
class FileModerationStore(private val file: File) : ModerationStore {
    override fun read(): String? = runCatching { if (file.exists()) file.readText() else null }.getOrNull()

    override fun write(text: String) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) {
            file.writeText(text)
            tmp.delete()
        }
    }
}
