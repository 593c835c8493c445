/*
 * Keeps an in-memory record of which open files have inline chat enabled, so lookups need no call
 * into the status service. Global enable and disable events from that service move file URIs
 * between two sets. Files seen while inline chat is globally disabled wait in uncheckedOpenFiles.
 * Once it is enabled, each waiting file is checked and, if the service confirms it, lands in
 * enabledFiles. Editor open and close events from every current and later project feed the same
 * sets, and isEnabledForFile only reads enabledFiles.
 */
package com.github.cyvotia.chat.inline.status

import com.github.cyvotia.platform.utils.PlatformProjectService
import com.github.cyvotia.platform.utils.ProjectService
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.runWhenInitialized
import com.github.cyvotia.platform.utils.subscribe
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBusConnection
import io.ktor.util.collections.ConcurrentSet
import java.util.concurrent.atomic.AtomicBoolean

class CachingStatusService(private val inlineStatusService: InlineChatStatusService = InlineChatStatusService()) :
    CachingInlineChatStatusService {
    /**
     * URIs of open files whose status has not been asked for yet, because they were opened or put
     * back while inline chat was globally disabled.
     */
    private val uncheckedOpenFiles = ConcurrentSet<String>()
    private val enabledFiles = ConcurrentSet<String>()
    private val projectService: ProjectService<Project> = PlatformProjectService()
    private val globallyEnabled = AtomicBoolean(false)

    init {
        initStatusListeners()
        initOpenFilesAndFileListeners()
    }

    override fun isEnabledForFile(fileUri: String): Boolean {
        return enabledFiles.contains(fileUri)
    }

    override fun isGloballyEnabled(): Boolean {
        return globallyEnabled.get()
    }

    override fun onGloballyDisabled(subscriber: () -> Unit): InlineChatStatusSubscription {
        return inlineStatusService.onGloballyDisabled(subscriber)
    }

    private fun initStatusListeners(): InlineChatStatusSubscription {
        inlineStatusService.onGloballyEnabled {
            // Set before the loop so that checkFile queries the service instead of adding each URI
            // straight back into the set being drained.
            globallyEnabled.set(true)
            uncheckedOpenFiles.forEach { checkFile(it) }
            uncheckedOpenFiles.clear()
        }
        return inlineStatusService.onGloballyDisabled {
            globallyEnabled.set(false)
            // Previously enabled files go back to waiting, so they are checked again on the next
            // global enable rather than reported as enabled now.
            uncheckedOpenFiles.addAll(enabledFiles)
            enabledFiles.clear()
        }
    }

    private fun initOpenFilesAndFileListeners() {
        projectService.getAllProjects().forEach { project ->
            checkOpenFiles(project)
            addFileListener(project)
        }
        projectService.onProjectOpened { project ->
            checkOpenFiles(project)
            addFileListener(project)
        }
    }

    private fun checkOpenFiles(project: Project) {
        project.runWhenInitialized(CheckOpenFiles(project, this))
    }

    private fun addFileListener(project: Project): MessageBusConnection {
        return project.subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                    checkFile(file.getUri())
                }

                override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                    val uri = file.getUri()
                    uncheckedOpenFiles.remove(uri)
                    // Closing drops the URI from both sets, so a file reopened later is checked
                    // afresh.
                    enabledFiles.remove(uri)
                }
            },
        )
    }

    fun checkFile(uri: String) {
        if (globallyEnabled.get()) {
            inlineStatusService.ifEnabledForFile(uri) {
                enabledFiles.add(uri)
            }
        } else {
            uncheckedOpenFiles.add(uri)
        }
    }
}
