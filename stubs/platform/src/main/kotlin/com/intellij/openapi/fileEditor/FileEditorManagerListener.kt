package com.intellij.openapi.fileEditor
// Stand-in for the IntelliJ Platform's FileEditorManagerListener: a plain host implementation, not the real platform.
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

interface FileEditorManagerListener : java.util.EventListener {
    fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editors: List<FileEditor>) {}
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}
    fun selectionChanged(event: FileEditorManagerEvent) {}

    interface Before : java.util.EventListener {
        fun beforeFileOpened(source: FileEditorManager, file: VirtualFile) {}
        fun beforeFileClosed(source: FileEditorManager, file: VirtualFile) {}
        companion object {
            @JvmField @Topic.ProjectLevel
            val FILE_EDITOR_MANAGER: Topic<Before> = Topic("file editor before events", Before::class.java)
        }
    }

    companion object {
        @JvmField @Topic.ProjectLevel
        val FILE_EDITOR_MANAGER: Topic<FileEditorManagerListener> = Topic("file editor events", FileEditorManagerListener::class.java)
    }
}
