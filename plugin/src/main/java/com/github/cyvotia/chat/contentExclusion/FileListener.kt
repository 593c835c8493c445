package com.github.cyvotia.chat.contentExclusion

/** Told when a file is opened in or closed from an editor of the project. */
interface FileListener {
    fun fileOpened(file: EditorFile)

    fun fileClosed(file: EditorFile)
}
