/*
 * Tracks the file selected in the editor and keeps a Java context for it that is refreshed on a
 * timer, answering context queries only for that file. When a plugin is given, listener setup
 * waits until indexing is ready. It then seeds the active file from the selected editor once the
 * project is initialized and follows selection-change events. Each selection cancels the previous
 * refresh job and starts a coroutine that recomputes the context through the plugin every ten
 * seconds. As a result, activeFile is shared between the listener, the background job and callers
 * of contextForFile.
 */
package com.github.cyvotia.completion.context.provider.java

import com.github.cyvotia.completion.context.provider.java.plugin.JavaPlugin
import com.github.cyvotia.platform.utils.runWhenIndexReady
import com.github.cyvotia.platform.utils.runWhenInitialized
import com.github.cyvotia.platform.utils.subscribe
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private data class DefaultJavaContextService(
    private val scope: CoroutineScope,
    private val project: Project,
    private val plugin: JavaPlugin?,
) : JavaContextService {

    /**
     * Holds a file together with its last computed context and is replaced as a whole by the
     * refresh loop. It stays null until the first computation finishes and becomes null again when
     * the selection clears.
     */
    private var activeFile: ActiveFile? = null

    /**
     * Only one refresh loop is kept; setActiveFile cancels it before starting another.
     */
    private var updateActiveFileJob: Job? = null

    init {
        // Without a plugin no listener is registered, so activeFile stays null and contextForFile
        // always returns null.
        this.plugin?.let {
            initFileListener()
        }
    }

    override fun contextForFile(file: VirtualFile): JavaContextResult? {
        return if (file == this.activeFile?.file) {
            this.activeFile?.context
        } else {
            null // do not return context for non-active files
        }
    }

    private fun initFileListener() {
        runWhenIndexReady(project) {
            runWhenInitialized(project) {
                // Set the active file from the currently selected editor
                FileEditorManager.getInstance(project).selectedEditor?.file?.let { virtualFile ->
                    setActiveFile(virtualFile)
                }
            }
            subscribe(project, FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
                override fun selectionChanged(event: FileEditorManagerEvent) {
                    setActiveFile(event.newFile)
                }
            })
        }
    }


    fun setActiveFile(file: VirtualFile?) {
        // Cancelling first stops the previous file's loop from continuing to refresh alongside the
        // new one.
        updateActiveFileJob?.cancel()
        if (file == null) {
            this.activeFile = null
            return
        }
        // Refresh the active file's context periodically until replaced
        updateActiveFileJob = scope.launch(Dispatchers.Default) {
            while (isActive) {
                activeFile = ActiveFile(file, getContextForFile(file))
                delay(10.seconds)
            }
        }
    }

    private fun getContextForFile(file: VirtualFile): JavaContextResult? {
        return plugin?.getContextForFile(file)
    }
}
