/*
 * Swing panel for one chat message: a header row with the user's icon, bold name and clickable
 * icons, above a content panel built from the message's Markdown. toSwingComponent rebuilds the
 * content from the full chatMessage.content, with one child per Markdown section or code block.
 * updateContent appends streamed text, then merges the rebuilt panel into the displayed one,
 * changing only its trailing children so earlier sections keep their components.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.chat.formatting.LanguageUtils
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.formatting.Markdown.MarkdownType
import com.github.cyvotia.chat.utils.copyToClipBoard
import com.github.cyvotia.platform.utils.getBestProject
import com.github.cyvotia.style.Style.Borders.codeBlockOuterBorder
import com.github.cyvotia.style.Style.Borders.defaultHorizontalBorder
import com.github.cyvotia.style.Style.Borders.messageBorder
import com.github.cyvotia.style.Style.Borders.messageHeaderBorder
import com.github.cyvotia.style.Style.Borders.userNameBorder
import com.intellij.icons.AllIcons
import com.intellij.notification.NotificationType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.testFramework.LightVirtualFile
import java.awt.BorderLayout
import java.awt.BorderLayout.CENTER
import java.awt.BorderLayout.EAST
import java.awt.BorderLayout.NORTH
import java.awt.Font
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import org.jdesktop.swingx.VerticalLayout

open class MessageComponent(val chatMessage: ChatMessage) : JPanel(BorderLayout()) {

    /**
     * Setting this builds a new icon row of developer icons followed by the given icons and puts
     * it in the header's EAST slot. The header is found through the NORTH constraint, so assign it
     * only after construction, as subclass init blocks do.
     */
    var actionIcons: List<ClickableIcon> = ArrayList()
        set(value) {
            field = value
            val clickableIconPanel = JPanel()
            clickableIconPanel.layout = BoxLayout(clickableIconPanel, BoxLayout.X_AXIS)
            developerIcons.forEach { i -> clickableIconPanel.add(i) }
            actionIcons.forEach { i -> clickableIconPanel.add(i) }
            val topLinePanel = (layout as BorderLayout).getLayoutComponent(NORTH) as JPanel
            topLinePanel.add(clickableIconPanel, EAST)
        }

    /**
     * Copy icon that every message gets: puts the raw, unrendered content on the clipboard and
     * shows a warning notification in the best-matching open project.
     */
    private val developerIcons = mutableListOf(
            ClickableIcon(AllIcons.Actions.Copy, toolTipText = "Copy raw response to clipboard", action = {
                copyToClipBoard(chatMessage.content)
                val notification = CopilotNotifications.createFullContentNotification(CopilotBundle.get("copilot.chat.debug.copy.title"), CopilotBundle.get("copilot.chat.debug.copy.text"), NotificationType.WARNING, true)
                notification.notify(getBestProject(ProjectManager.getInstance()))
            }),
    )

    private val userPanel = JPanel().also {

        it.layout = BoxLayout(it, BoxLayout.X_AXIS)

        it.add(chatMessage.user.icon)

        it.add(JLabel(chatMessage.user.name).also {userLabel->
            userLabel.border = userNameBorder
            userLabel.font = Font(userLabel.font.name, Font.BOLD, userLabel.font.size)
        })
    }

    /**
     * Built while the base class initialises, when actionIcons is still its empty default, so at
     * first this row holds only the developer icons.
     */
    private val clickableIconPanel = JPanel().also {
        it.layout = BoxLayout(it, BoxLayout.X_AXIS)
        developerIcons.forEach { i -> it.add(i) }
        actionIcons.forEach { i -> it.add(i) }
    }

    /**
     * Top line panel containing the user and action icons
     */
    private val topLinePanel = JPanel(BorderLayout()).also {
        it.add(userPanel, BorderLayout.WEST)
        it.add(clickableIconPanel, EAST)
        it.border = messageHeaderBorder
    }

    /**
     * The message content component
     */
    private var messageContentComponent = toSwingComponent()

    init {
        add(topLinePanel, NORTH)
        add(messageContentComponent, CENTER)
        border = messageBorder
    }

    /**
     * Update the content of this message
     *
     * @return this component
     */
    fun updateContent(content: String): MessageComponent {
        // Content accumulates: each call appends a chunk, and the whole text is parsed again
        // below, not just the new chunk.
        chatMessage.content += content

        val updatedComponents = toSwingComponent()

        // If the content is empty, return without changes
        if (updatedComponents.components.isEmpty()) {
            return this
        }

        // If there are more children now, we have a new section. Replace element, add a new one
        if (messageContentComponent.components.size < updatedComponents.components.size && messageContentComponent.components.isNotEmpty()) {
            messageContentComponent.remove(messageContentComponent.components.last())
            messageContentComponent.add(updatedComponents.components[updatedComponents.components.size - 2])
            messageContentComponent.add(updatedComponents.components.last())
            return this
        }
        // more children -> completely new component section
        if(messageContentComponent.components.size < updatedComponents.components.size){
            messageContentComponent.add(updatedComponents.components.last())
            return this
        }

        // components.size is equal -> only update the last component
        if (messageContentComponent.components.last() is HtmlContentComponent) {
            (messageContentComponent.components.last() as HtmlContentComponent).text =
                (updatedComponents.components.last() as HtmlContentComponent).text
        } else {
            messageContentComponent.remove(messageContentComponent.components.last())
            messageContentComponent.add(updatedComponents.components.last())
        }

        return this
    }

    /**
     * Splits the full content into sections by offset and builds a fresh vertical panel. Markdown
     * sections become HTML panes, code blocks become snippet editors, and other section types are
     * skipped.
     */
    private fun toSwingComponent() : JPanel {
        val contentPanel = JPanel(VerticalLayout())
        val decomposedAST = Markdown.decomposeASTtoPartialOffsets(chatMessage.content)
        val project = getBestProject(ProjectManager.getInstance())

        decomposedAST.forEach {
            when (it.type) {
                MarkdownType.MARKDOWN -> {
                    val markdown = chatMessage.content.substring(it.start, it.end)
                    val component = HtmlContentComponent(Markdown.toHtml(markdown))
                    component.border = defaultHorizontalBorder
                    contentPanel.add(component)
                }

                MarkdownType.CODE_BLOCK -> {
                    // An in-memory file with an empty name holds the code so the platform can
                    // choose a file type; LanguageUtils then sets the language.
                    val virtualCodeFile = LightVirtualFile("", it.content)
                    val fileType = FileTypeManager.getInstance().getFileTypeByFile(virtualCodeFile)
                    virtualCodeFile.fileType = fileType
                    virtualCodeFile.language = LanguageUtils.determineLanguage(project, virtualCodeFile, it)
                    val component = createSnippetEditor(virtualCodeFile, project)
                    component.border = codeBlockOuterBorder
                    contentPanel.add(component)

                }

                else -> {}
            }
        }

        return contentPanel
    }

}
