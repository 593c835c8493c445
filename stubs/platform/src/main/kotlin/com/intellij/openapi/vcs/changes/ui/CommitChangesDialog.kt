// Stand-in for the IntelliJ Platform's commit dialog: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs.changes.ui

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.HostGit
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.vcs.commit.AbstractCommitWorkflowHandler
import com.intellij.vcs.commit.CommitWorkflowUi
import java.awt.BorderLayout
import java.awt.Dimension
import java.io.File
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * VCS > Commit…: the changes `git status` reports (each with a box to leave it out; new files are included too), the
 * commit message field with the `Vcs.MessageActionGroup` toolbar above it, and Commit, which runs `git add` and
 * `git commit` for the included files in the project's git root.
 */
class CommitChangesDialog(private val project: Project, private val root: File) : DialogWrapper(project, true) {
    private val changes = ChangeListManager.getInstance(project).allChanges.toList()
    private val unversioned = ChangeListManager.getInstance(project).unversionedFilesPaths
    private val boxes = LinkedHashMap<JCheckBox, Any>()
    val commitMessage = CommitMessage(project)

    private val workflowUi = object : CommitWorkflowUi {
        override val includedChanges: List<Change> get() = boxes.filter { it.key.isSelected }.values.filterIsInstance<Change>()
        override val includedUnversionedFiles: List<FilePath> get() = boxes.filter { it.key.isSelected }.values.filterIsInstance<FilePath>()
    }
    private val handler = object : AbstractCommitWorkflowHandler<CommitChangesDialog, CommitWorkflowUi>() {
        override val workflow = this@CommitChangesDialog
        override val ui = workflowUi
    }

    init {
        title = "Commit Changes"
        setOKButtonText("Commit")
        init()
    }

    override fun createCenterPanel(): JComponent {
        val list = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
        for (change in changes) {
            val path = (change.afterRevision ?: change.beforeRevision)?.file?.path ?: continue
            val kind = if (change.beforeRevision == null) "added" else if (change.afterRevision == null) "deleted" else "modified"
            boxes[JCheckBox("${relative(path)} ($kind)", true).also { list.add(it) }] = change
        }
        for (file in unversioned) boxes[JCheckBox("${relative(file.path)} (new)", true).also { list.add(it) }] = file
        val toolbar = ActionManager.getInstance().createActionToolbar("CommitMessage",
            ActionManager.getInstance().getAction("Vcs.MessageActionGroup") as ActionGroup, true)
        val messagePanel = JPanel(BorderLayout())
        messagePanel.add(toolbar.component, BorderLayout.NORTH)
        messagePanel.add(commitMessage, BorderLayout.CENTER)
        val panel = JPanel(BorderLayout(0, 8))
        panel.add(JScrollPane(list).apply { preferredSize = Dimension(560, 160) }, BorderLayout.CENTER)
        panel.add(messagePanel, BorderLayout.SOUTH)
        toolbar.targetComponent = panel
        // Only the commit message control, the workflow handler and the project are answered here;
        // other data keys, such as the selected changes, give null, unlike the platform's commit
        // UI.
        DataManager.registerDataProvider(panel, DataProvider { id ->
            when (id) {
                VcsDataKeys.COMMIT_MESSAGE_CONTROL.name -> commitMessage
                VcsDataKeys.COMMIT_WORKFLOW_HANDLER.name -> handler
                CommonDataKeys.PROJECT.name -> project
                else -> null
            }
        })
        return panel
    }

    override fun getPreferredFocusedComponent(): JComponent = commitMessage.textArea

    private fun relative(path: String) = File(path).relativeToOrSelf(root).path

    override fun doValidate(): ValidationInfo? = when {
        boxes.keys.none { it.isSelected } -> ValidationInfo("No changes are included")
        commitMessage.commitMessage.isNullOrBlank() -> ValidationInfo("The commit message is empty", commitMessage.textArea)
        else -> null
    }

    /** Stages the included files (a deleted one too) and commits only them. */
    override fun doOKAction() {
        val paths = (workflowUi.includedChanges.mapNotNull { (it.afterRevision ?: it.beforeRevision)?.file?.path } +
            workflowUi.includedUnversionedFiles.map { it.path }).map { relative(it) }
        // The commit goes straight through `git add` and `git commit` on the listed paths; none of
        // the platform's before-commit checks or its checkin environment run here.
        val add = HostGit.run(root, "add", "-A", "--", *paths.toTypedArray())
        val commit = if (add.ok) HostGit.run(root, "commit", "-m", commitMessage.commitMessage.orEmpty(), "--", *paths.toTypedArray()) else add
        if (!commit.ok) {
            Messages.showErrorDialog(project, commit.stderr.ifBlank { commit.stdout }.trim(), "Commit Failed")
            return
        }
        LocalFileSystem.getInstance().refresh(true)
        super.doOKAction()
    }
}
