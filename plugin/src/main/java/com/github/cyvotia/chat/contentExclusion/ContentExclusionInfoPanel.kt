/*
 * Shows a panel, hidden by default, telling the user that the current file is excluded from
 * context, with a link that opens an explanation in the browser. At construction it subscribes to
 * every project, both those already open and those opened later, and tracks each open one by its
 * location hash in a concurrent set so that the editor-selection listener is attached once per open
 * project. Whenever the
 * selected editor changes, it asks the exclusion service for the current file's status. Once that
 * answer is ready, it sets the panel's visibility on the event dispatch thread.
 */
package com.github.cyvotia.chat.contentExclusion

import com.github.cyvotia.chat.panels.InfoPanel
import com.github.cyvotia.platform.utils.PlatformProjectService
import com.github.cyvotia.platform.utils.ProjectService
import com.github.cyvotia.platform.utils.getCurrentFile
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.runOnEdt
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import io.ktor.util.collections.ConcurrentSet
import java.awt.Component
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel

class ContentExclusionInfoPanel(): InfoPanel() {
    /**
     * Holds the location hashes of open projects that already have a selection listener; add returns
     * false for a key already present, which keeps a project from being subscribed twice. A key is
     * removed when its project is disposed.
     */
    private val subscribedProjects = ConcurrentSet<String>()

    private val projectService: ProjectService<Project> = PlatformProjectService()

    private val contextExclusionService = ContentExclusionStatusService()

    init {
        // Stays hidden until a check finds that the selected file is excluded.
        isVisible = false
        listenProjectOpen()
    }

    override fun content(): Component {
        val jPanel = JPanel()
        jPanel.layout = BoxLayout(jPanel, BoxLayout.Y_AXIS)
        jPanel.isOpaque = false
        jPanel.add(JLabel("<HTML>The current file is restricted and won’t be used as context.</HTML>"))
        jPanel.add(linkLabel())
        return jPanel
    }

    private fun linkLabel(): JLabel {
        val url = "https://docs.github.com/en/copilot/managing-github-copilot-in-your-organization/configuring-content-exclusions-for-github-copilot";
        return JLabel("<HTML><a href='$url'>What is this?</a></HTML>").apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    BrowserUtil.browse(url)
                }
            })
        }
    }

    /**
     * Both paths add to the same set, so a project seen by both the open callback and the
     * initial scan is subscribed only once.
     */
    private fun listenProjectOpen() {
        // Subscribe to projects opened from now on.
        projectService.onProjectOpened { project ->
            if (trackProject(project)) {
                // Defers attaching the listener and running the first check to the UI thread
                // through invokeLater.
                ApplicationManager.getApplication().invokeLater {
                    fileEditorManagerListener(project)
                    checkFileAndUpdateUI(project)
                }
            }
        }

        // Subscribe to projects that were already open before the listener was registered.
        projectService.getAllProjects().forEach { project ->
            if (trackProject(project)) {
                fileEditorManagerListener(project)
            }
            // Runs for every open project even if it was already subscribed, so the panel reflects
            // the current file right away.
            checkFileAndUpdateUI(project)
        }
    }

    private fun trackProject(project: Project): Boolean {
        val key = project.locationHash
        if (!subscribedProjects.add(key)) return false
        Disposer.register(project) { subscribedProjects.remove(key) }
        return true
    }

    private fun fileEditorManagerListener(project: Project) {
        project.messageBus.connect().subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun selectionChanged(event: FileEditorManagerEvent) {
                    checkFileAndUpdateUI(project)
                }
            }
        )
    }

    private fun checkFileAndUpdateUI(project: Project) {
        getCurrentFile(project)?.let { file ->
            runOnEdt {
                // The future completes when the service has a status for this file's URI; if the
                // future is null, the visibility is set from the current status right away.
                contextExclusionService.isExcludedFuture(getUri(file))?.thenRun {
                    runOnEdt {
                        // Reads the selected file again, because the selection may have changed
                        // while the status was pending.
                        val currentFile = getCurrentFile(project)
                        val isExcluded = contextExclusionService.isExcluded(currentFile?.let { getUri(it) } ?: "")
                        this.isVisible = isExcluded
                    }
                } ?: run {
                    this.isVisible = contextExclusionService.isExcluded(getUri(file))
                }
            }
        } ?: run {
            runOnEdt {
                this.isVisible = false
            }
        }
    }
}
