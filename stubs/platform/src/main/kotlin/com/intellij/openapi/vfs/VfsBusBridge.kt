package com.intellij.openapi.vfs
// Stand-in helper of the plain IntelliJ Platform host (not the real platform): the application bus publisher of VFS_CHANGES.
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener

internal object VfsBusBridge {
    fun publisher(): BulkFileListener? = try {
        val app = ApplicationManager.getApplicationOrNull()
        if (app == null || app.isDisposed) null else app.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)
    } catch (e: Throwable) { null }
}
