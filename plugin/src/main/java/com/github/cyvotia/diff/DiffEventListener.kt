package com.github.cyvotia.diff

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

/** Told (on the project bus) when an in-editor diff of a file is shown, changed, kept or undone. */
interface DiffEventListener {
    fun onDiffCompleted(file: VirtualFile) {}

    fun onDiffUpdated(file: VirtualFile) {}

    fun onChangesAccepted(file: VirtualFile) {}

    fun onChangesDiscarded(file: VirtualFile) {}

    companion object {
        @JvmField
        val TOPIC: Topic<DiffEventListener> = Topic.create("copilot.diff.events", DiffEventListener::class.java)
    }
}
