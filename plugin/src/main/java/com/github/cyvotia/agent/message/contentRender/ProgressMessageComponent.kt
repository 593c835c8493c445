/*
 * Converts markdown progress text to HTML and shows it in a read-only, transparent pane; each
 * createComponent call builds a fresh pane with its own link listener bound to the project.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.chat.renderer.ChatMarkdownTransformer
import com.github.cyvotia.style.Style
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.ui.HTMLEditorKitBuilder
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.UIManager
import javax.swing.event.HyperlinkEvent

/**
 * Shows a tool call's progress text (markdown); its links open files of the project in the editor and
 * other addresses in the browser.
 */
class ProgressMessageComponent(private val project: Project) {
    fun createComponent(progress: String): JComponent = JEditorPane().apply {
        isEditable = false
        isOpaque = false
        editorKit = HTMLEditorKitBuilder().build()
        font = UIManager.getFont("Label.font")
        // Makes the pane draw with the font and foreground set here instead of the HTML kit's
        // defaults.
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
        foreground = Style.Colors.SECONDARY_TEXT
        text = ChatMarkdownTransformer.toHtml(progress)
        addHyperlinkListener { event ->
            if (event.eventType != HyperlinkEvent.EventType.ACTIVATED) return@addHyperlinkListener
            // The description is the raw href, which is still there when it cannot be parsed into
            // a URL.
            val url = event.description ?: return@addHyperlinkListener
            val file = if (url.startsWith("file:")) VirtualFileManager.getInstance().findFileByUrl(url.substringBefore('#')) else null
            if (file != null) FileEditorManager.getInstance(project).openFile(file, true) else BrowserUtil.browse(url)
        }
    }
}
