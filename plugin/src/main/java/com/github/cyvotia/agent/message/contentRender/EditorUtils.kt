package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.codeblock.CodeBlock
import com.intellij.openapi.project.Project
import javax.swing.JComponent

/**
 * Editors shown inside agent messages.
 */
object EditorUtils {
    /** A read-only editor that shows [content] with syntax highlighting. */
    fun createHighlightedEditor(project: Project, content: String): JComponent = CodeBlock(project, content)
}
