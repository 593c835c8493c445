package com.github.cyvotia.platform.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent

/**
 * Told of each file system event after it happened, by kind; the kinds not overridden are ignored.
 */
abstract class FileEventListener {
    open fun onCreate(event: VFileCreateEvent) {}

    open fun onEdit(event: VFileContentChangeEvent) {}

    open fun onDelete(event: VFileDeleteEvent) {}

    open fun onCopy(event: VFileCopyEvent) {}

    open fun onMove(event: VFileMoveEvent) {}

    fun onEvent(event: VFileEvent) {
        when (event) {
            is VFileCreateEvent -> onCreate(event)
            is VFileContentChangeEvent -> onEdit(event)
            is VFileDeleteEvent -> onDelete(event)
            is VFileCopyEvent -> onCopy(event)
            is VFileMoveEvent -> onMove(event)
        }
    }
}

/** Subscribes [listener] to the file system events for as long as the project is open. */
fun Project.subscribeToFileEvents(listener: FileEventListener) {
    messageBus.connect(this).subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
        override fun after(events: List<VFileEvent>) = events.forEach(listener::onEvent)
    })
}
