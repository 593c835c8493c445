package com.intellij.openapi.vfs.newvfs
// Stand-in for the IntelliJ Platform's BulkFileListener: a plain host implementation, not the real platform.
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListener {
    fun before(events: List<VFileEvent>) {}
    fun after(events: List<VFileEvent>) {}
}
