// Stand-in for the IntelliJ Platform's CheckinProjectPanel: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface CheckinProjectPanel : CommitMessageI {
    val project: Project
    val component: JComponent
    val selectedChanges: Collection<Change>
    val virtualFiles: Collection<VirtualFile>
}
