/*
 * Shows a notice, hidden at first, saying the file in the current editor is restricted and won't
 * be used as context, with a "What is this?" link that opens in the browser. Building the panel
 * starts the listening. Every project that is already open, and every project opened later, is
 * tracked once by its location hash and subscribed to editor tab changes. Each check reads the
 * project's current file and hides the panel if there is none. Otherwise it asks the exclusion
 * status service, which answers asynchronously, and sets visibility on the EDT only if that file
 * is still current. All projects drive the one panel's visibility.
 */
package com.github.cyvotia.chat.contentExclusion

import com.github.cyvotia.chat.panels.InfoPanel
import com.github.cyvotia.contentexclusion.ContentExclusionStatusService
import com.github.cyvotia.contentexclusion.getStatus
import com.github.cyvotia.platform.utils.ProjectService
import com.github.cyvotia.platform.utils.PlatformProjectService
import com.github.cyvotia.platform.utils.getCurrentFile
import com.github.cyvotia.platform.utils.runOnEdt
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.labels.LinkLabel
import io.ktor.util.collections.ConcurrentSet
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke

class ContentExclusionInfoPanel : InfoPanel() {
    /**
     * Holds the location hash of each project already subscribed, so a project seen by both the
     * open callback and the startup scan is wired only once. Entries are removed when their
     * project is disposed.
     */
    private val subscribedProjects: MutableSet<String> = ConcurrentSet()
    private val projectService: ProjectService<Project> = PlatformProjectService()

    init {
        // Stays hidden until a check reports a blocked file.
        isVisible = false
        listenProjectOpen()
    }

    override fun content(): Component {
        val panel = JPanel()
        panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
        panel.isOpaque = false
        // Wrapping the text in HTML lets the JLabel break it over several lines instead of
        // clipping it.
        val label = JLabel("<HTML>The current file is restricted and won’t be used as context.</HTML>")
        // The vertical BoxLayout places children by alignmentX, so the label and the link row both
        // use LEFT to share the same left edge.
        label.alignmentX = Component.LEFT_ALIGNMENT
        panel.add(label)
        val directionPanel = JPanel()
        directionPanel.isOpaque = false
        directionPanel.alignmentX = Component.LEFT_ALIGNMENT
        // Zero gaps keep the link flush with the start of the label text above it.
        directionPanel.layout = FlowLayout(FlowLayout.LEFT, 0, 0)
        directionPanel.add(linkLabel())
        panel.add(directionPanel)
        return panel
    }

    private fun linkLabel(): JLabel {
        val url =
            "https://docs.github.com/en/copilot/managing-github-copilot-in-your-organization/configuring-content-exclusions-for-github-copilot"
        val linkLabel = LinkLabel<Any?>("What is this?", null)
        // Mouse clicks open the page through the listener.
        linkLabel.setListener({ _, _ -> BrowserUtil.browse(url) }, null)
        // The label must be focusable to reach it by keyboard, because the default input map only
        // fires while the component has focus.
        linkLabel.isFocusable = true

        // Add keyboard support
        val openLinkAction = object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                BrowserUtil.browse(url)
            }
        }

        linkLabel.actionMap.put("openLink", openLinkAction)
        // Enter on the focused label runs the same browse action as a click.
        linkLabel.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openLink")

        return linkLabel
    }

    /**
     * The startup scan checks every open project, even ones already tracked. The open callback
     * works only on projects that trackProject accepts for the first time, and it defers both the
     * subscription and the first check to the EDT through invokeLater.
     */
    private fun listenProjectOpen() {
        // Subscribe to project opens for future opens
        projectService.onProjectOpened {
            if (trackProject(it)) {
                ApplicationManager.getApplication().invokeLater {
                    fileEditorManagerListener(it)
                    checkFileAndUpdateUI(it)
                }
            }
        }
        // Check all projects on plugin initialization
        projectService.getAllProjects().forEach { project ->
            if (trackProject(project)) {
                // Subscribe to file changes
                fileEditorManagerListener(project)
            }
            // Initial check
            checkFileAndUpdateUI(project)
        }
    }

    private fun trackProject(project: Project): Boolean {
        val key = project.locationHash
        // Set.add returns false for a key that is already present, so a duplicate project gets no
        // second listener.
        if (!subscribedProjects.add(key)) return false
        // The project is the parent disposable, so its key leaves the set when it closes and a
        // reopened project with the same hash is subscribed again.
        Disposer.register(project) { subscribedProjects.remove(key) }
        return true
    }

    private fun fileEditorManagerListener(project: Project) {
        // trackProject's guard ensures this connection is made once per tracked project.
        val connection = project.messageBus.connect()
        connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
            // Fires when the selected editor changes, so the panel follows the file the user
            // switches to.
            override fun selectionChanged(event: FileEditorManagerEvent) {
                checkFileAndUpdateUI(project)
            }
        })
    }

    private fun checkFileAndUpdateUI(project: Project) {
        val file = project.getCurrentFile()
        // With no file selected there is nothing to block, so the panel hides without querying the
        // status service.
        if (file == null) {
            // Visibility is a Swing property, so it is changed on the EDT.
            runOnEdt {
                isVisible = false
            }
            return
        }

        ContentExclusionStatusService.getInstance().getStatus(file) { status ->
            runOnEdt {
                // Only update if the current file is still the same
                val currentFile = project.getCurrentFile()
                // Drops stale answers. If the user goes from A to B before A's status arrives, A's
                // result no longer matches the current file and is ignored.
                if (currentFile == file) {
                    // A blocked status shows the panel, and any other status hides it.
                    isVisible = status.isBlocked
                }
            }
        }
    }
}
