// Stand-in for the IntelliJ Platform's CommitMessage: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.CommitMessageI
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

/** The commit message field: a text area. */
open class CommitMessage(val project: Project?) : JPanel(BorderLayout()), CommitMessageI {
    val textArea: JTextArea = JTextArea(5, 60)

    init { add(JScrollPane(textArea), BorderLayout.CENTER) }

    override var commitMessage: String?
        get() = textArea.text
        set(value) { textArea.text = value ?: "" }

    val comment: String get() = textArea.text
}
