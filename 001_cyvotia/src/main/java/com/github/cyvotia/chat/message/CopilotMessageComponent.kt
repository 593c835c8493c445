/*
 * Renders an assistant chat reply with copy, rating and diff-toggle controls, and, once the reply
 * finishes streaming, attaches a hidden diff panel for the files the reply changed.
 * onNoMoreUpdates builds that panel through setFullUpdateDocument, which moves the existing center
 * content and the diff container into one vertical panel. The diff toggle and show-code actions
 * both flip every child of that panel through toggleShownCenterContent, while toggleShownButton
 * swaps which of the two buttons is visible. The toggle stays disabled until a non-empty diff is
 * attached, and listeners on the diff viewer update the buttons after each rediff.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.github.cyvotia.chat.inline.InlineChatFocusPolicy
import com.github.cyvotia.chat.message.codeblock.diff.CodeBlockDiffComponentFactory
import com.github.cyvotia.chat.message.codeblock.diff.DiffControlsComponent
import com.github.cyvotia.chat.message.codeblock.diff.DiffPanelContainer
import com.github.cyvotia.github.feature.FeatureTooltip
import com.github.cyvotia.github.feature.showAbove
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.tools.util.base.DiffViewerListener
import com.intellij.diff.util.Side
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import java.awt.BorderLayout
import java.awt.Container
import java.awt.FlowLayout
import javax.swing.JPanel
import org.jdesktop.swingx.VerticalLayout

class CopilotMessageComponent(
    chatMessage: ChatMessage,
    conversationService: ConversationService,
    project: Project,
    isPanelView: Boolean = true,
    separatorColor: JBColor = Style.Colors.separators,
    first: Boolean = false,
    val focusPolicy: InlineChatFocusPolicy? = null,
) : MessageComponent(
    chatMessage,
    conversationService,
    project,
    first,
    isPanelView,
    separatorColor,
) {

    /**
     * Created during field initialization, before the init block assigns the buttons below.
     */
    val typeWriter: TypeWriter = TypeWriter(this)
    private val toggleButton: ActionButton
    private val showCodeButton: ActionButton
    private val copyMarkdownContentsActionButton: ActionButton
    private val copyMarkdownContentsAction = CopyMarkdownContentsAction(chatMessage)
    /**
     * Null until setFullUpdateDocument gets a non-empty document list; the rediff listener in
     * onNoMoreUpdates reads it with !!, which holds because that listener is only registered after
     * this is assigned.
     */
    private var diffComponent: DiffPanelContainer? = null
    var offset = 0

    init {
        // The buttons are vals without initializers, so they must be assigned here before anything
        // reads them.
        toggleButton = toggleDiffViewButton()
        showCodeButton = showCodeActionButton()
        copyMarkdownContentsActionButton = copyMarkdownContentsAction.actionButton().apply {
            setBorder(Style.Borders.actionButtonBorderRight)
        }
        val flowLayout = FlowLayout(FlowLayout.LEFT, 0, 0)

        val copyButtonPanel = JPanel(flowLayout).apply {
            if (!isPanelView) { // We don't want diffView toggle in panel view.
                add(toggleButton)
            }
            showCodeButton.isVisible = false // Don't show this by default.
            add(showCodeButton)
            add(copyMarkdownContentsActionButton)
            setBorder(Style.Borders.actionButtonBorderRight)
        }
        // Added after the copy button, so ratings sit rightmost in the left-aligned row.
        copyButtonPanel.add(ratingPanel(chatMessage, conversationService))
        replaceActionPanels(copyButtonPanel, developerActionPanel(chatMessage))

        // Without steps the step panel's visibility is left as the base class set it.
        if (chatMessage.steps.isNotEmpty()) {
            stepPanel.isVisible = true
        }
    }

    /**
     * Called only after a diff panel is attached; the tooltip appears only outside panel view, the
     * only case where the toggle button was added.
     */
    private fun enableDiffView() {
        toggleButton.isEnabled = true
        if (!isPanelView) {
            showTooltip()
        }
    }

    /**
     * Both flags are inverted rather than set, so they stay complementary only if they start
     * opposite: initially the toggle is visible and show-code hidden.
     */
    fun toggleShownButton() {
        // Toggle which button is shown to make the UX work.
        toggleButton.isVisible = !toggleButton.isVisible
        showCodeButton.isVisible = !showCodeButton.isVisible

    }

    /**
     * Restores the default pair once all changes are accepted, so the show-code button cannot stay
     * visible with no diff left.
     */
    fun showResponseControls() {
        toggleButton.isVisible = true
        showCodeButton.isVisible = false
    }

    /**
     * Same two toggles as the diff action, so pressing either swaps the shown content and hands
     * control to the other button.
     */
    private fun showCodeActionButton(): ActionButton {
        val showCodeAction = object : AnAction(
            CopilotBundle.get("copilot.chat.inline.show.code.action"),
            CopilotBundle.get("copilot.chat.inline.show.code.action.description"),
            AllIcons.Toolwindows.ToolWindowMessages,
        ) {
            override fun actionPerformed(e: AnActionEvent) {
                toggleShownCenterContent()
                toggleShownButton()
            }
        }
        return showCodeAction.actionButton()
    }

    private fun toggleDiffViewButton(): ActionButton {
        val toggleAction = object : AnAction(
            CopilotBundle.get("copilot.chat.inline.show.diff.action"),
            CopilotBundle.get("copilot.chat.inline.show.diff.action.description"),
            AllIcons.Actions.Diff,
        ) {
            override fun actionPerformed(e: AnActionEvent) {
                toggleShownCenterContent()
                toggleShownButton()
            }
        }
        // Starts disabled so it cannot flip content before setFullUpdateDocument has built the
        // diff panel.
        return toggleAction.actionButton().apply { isEnabled = false }
    }

    /**
     * If the message has no fullDiff, nothing is attached and the toggle stays disabled.
     */
    override fun onNoMoreUpdates() {
        // Show the full diff once the response is complete.
        chatMessage.fullDiff?.let {
            setFullUpdateDocument(
                chatMessage.fullDiff!!.editor,
                chatMessage.fullDiff!!.updatedDocuments,
                object : DiffViewerListener() {
                    override fun onAfterRediff() {
                        // Runs after every rediff: the toggle is enabled only while changes
                        // remain.
                        val diffViewer = diffComponent!!.diffViewer as SimpleDiffViewer
                        toggleButton.isEnabled = diffViewer.diffChanges.isNotEmpty()
                        if (diffViewer.diffChanges.isEmpty()) {
                            // Update button state when no more diffs.
                            ApplicationManager.getApplication().invokeLater {
                                toggleButton.presentation.setIcon(CopilotIcons.GreenCheckmark)
                                toggleButton.presentation.text = "Accepted" // TODO: need to internationalize.
                                diffViewer.removeListener(this)
                                showResponseControls()
                            }
                        }
                    }
                },
            )

        }
    }

    override fun updateActions() {
        if (chatMessage.content.isNotEmpty()) {
            copyMarkdownContentsActionButton.presentation.isEnabled = true
        }
    }

    private fun setFullUpdateDocument(
        editor: Editor,
        updatedDocuments: List<UpdatedDocument>,
        diffViewerListener: DiffViewerListener,
    ) {
        // With no documents, no panel or listener is created and diffComponent stays null.
        if (updatedDocuments.isEmpty()) {
            return
        }
        diffComponent = CodeBlockDiffComponentFactory.createDiffComponent(
            conversationService,
            chatMessage.turnId,
            editor,
            updatedDocuments,
        )
        val controlComponent = DiffControlsComponent(arrayOf(applyAllButton(diffComponent!!)))
        val codeComponentContainer = JPanel(BorderLayout()).apply {
            add(controlComponent, BorderLayout.NORTH)
            add(diffComponent!!, BorderLayout.CENTER)
            border = Style.Borders.codeBlockOuterBorderNoVerticals
        }
        // Assumes a BorderLayout; the current center component is reparented into the vertical
        // panel as its first child, with the diff container second.
        val existingLayout = messageCenterContent.layout as BorderLayout
        val currentCenterComponent = existingLayout.getLayoutComponent(BorderLayout.CENTER)
        val verticalLayoutPanel = JPanel(VerticalLayout()).apply {
            add(currentCenterComponent)
            add(codeComponentContainer)
        }
        val diffViewer = diffComponent!!.diffViewer as SimpleDiffViewer
        // Registered before the panel is shown, so the first rediff already updates the toggle.
        diffViewer.addListener(diffViewerListener)

        messageCenterContent.add(verticalLayoutPanel, BorderLayout.CENTER)
        // The diff starts hidden while the original content stays visible, so each later flip
        // shows exactly one of the two.
        codeComponentContainer.isVisible = false
        enableDiffView()

    }

    private fun showTooltip() {
        FeatureTooltip.inlineDiffableResponse.showAbove(toggleButton)
    }

    private fun applyAllButton(diffComponent: DiffPanelContainer): ActionButton {
        val applyDiffAction = object : AnAction(
            CopilotBundle.get("copilot.chat.inline.apply.all.diffs.action"),
            CopilotBundle.get("copilot.chat.inline.apply.all.diffs.action.description"),
            AllIcons.Diff.ApplyNotConflictsRight,
        ) {
            // After each rediff, apply-all is enabled only while changes remain; when none remain,
            // the center content is flipped once more.
            init {
                val diffViewer = diffComponent.diffViewer as SimpleDiffViewer
                diffViewer.addListener(
                    object : DiffViewerListener() {
                        override fun onAfterRediff() {
                            val hasDiffs = (diffComponent.diffViewer as SimpleDiffViewer).diffChanges.isNotEmpty()
                            templatePresentation.isEnabled = hasDiffs
                            if (!hasDiffs) {
                                toggleShownCenterContent()
                            }
                        }
                    },
                )
            }

            override fun actionPerformed(e: AnActionEvent) {
                // Iterates a copied list because replacing a change can alter the viewer's live
                // change list.
                val applyAction = Runnable {
                    val simpleDiffViewer = diffComponent.diffViewer as SimpleDiffViewer
                    simpleDiffViewer.diffChanges.toList().forEach {
                        simpleDiffViewer.replaceChange(it, Side.RIGHT)
                    }
                }
                // Document edits need a write command, which also makes the batch undoable as one
                // step.
                WriteCommandAction.runWriteCommandAction(diffComponent.editor.project, applyAction)
            }
        }

        return ApplyAllDiffsActionButton(diffComponent, applyDiffAction)
    }

    /**
     * Treats the first child of messageCenterContent as the vertical panel built in
     * setFullUpdateDocument and inverts each of its children; with one shown and one hidden, this
     * swaps them.
     */
    internal fun toggleShownCenterContent() {
        val centerContent = messageCenterContent.components[0] as Container
        centerContent.components.forEach { component ->
            component.isVisible = !component.isVisible
        }

        // Revalidate relays out the changed visibility, then repaint redraws it.
        messagePanel.revalidate()
        messagePanel.repaint()
    }
}
