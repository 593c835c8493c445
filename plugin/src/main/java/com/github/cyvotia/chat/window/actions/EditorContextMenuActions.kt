/*
 * Adds Copilot chat entries to the right-click menus of the project view, the editor tabs and the
 * editor. Calling register builds an instance whose init subscribes to prompt templates, then
 * inserts fixed actions and a "GitHub Copilot" submenu into each menu. When templates arrive,
 * those scoped to the editor become slash-command actions added to that submenu, which is found
 * again by its text in each menu. Registration failures are logged instead of thrown.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.actions.AddSelectionToContextAction
import com.github.cyvotia.agent.edit.workingSet.WorkingSetAction
import com.github.cyvotia.chat.actions.SlashCommandAction
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.inline.OpenInlineChatAction
import com.github.cyvotia.chat.input.prompt.templates.ChatPromptTemplateListener
import com.github.cyvotia.chat.references.ReferenceAction
import com.github.cyvotia.codeReview.CodeSnippetsReviewAction
import com.github.cyvotia.platform.utils.appendSection
import com.github.cyvotia.platform.utils.prependSection
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup

/**
 * Add Chat actions to the right click Editor & project menu
 */
class EditorContextMenuActions private constructor(
    @Suppress("NonConstantLogger") val log: Logger =
        GitHubLogger(EditorContextMenuActions::class.java),
) {
    companion object {
        /**
         * Serves both as the submenu's title and as the text addToGitHubActionGroup searches for,
         * so the two uses must match.
         */
        private const val GITHUB_COPILOT = "GitHub Copilot"

        fun register() {
            EditorContextMenuActions().registerChatActions()
        }
    }

    /**
     * Register the listeners
     */
    init {
        // Runs during construction, which register does before registerChatActions adds the
        // submenu; a callback arriving before the submenu exists finds no Copilot group and adds
        // nothing.
        ChatPromptTemplateListener.register(::onPromptTemplates)
    }

    /**
     * Register the chat actions if the entry points are available
     */
    @Suppress("TooGenericExceptionCaught")
    private fun registerChatActions() {
        try {
            val actionManager = ActionManager.getInstance()
            // May be null if that action id is not registered; createCopilotActionGroup drops null
            // entries.
            val chatAction = actionManager.getAction("ActivateGitHubCopilotChatToolWindow")
            val addSelectionAction = AddSelectionToContextAction()
            // Reuses the registered inline chat action when there is one, otherwise creates a new
            // instance.
            val openInlineChatAction = actionManager.getAction("copilot.chat.inline") ?: OpenInlineChatAction()
            val referenceAction = ReferenceAction()
            val workingSetAction = WorkingSetAction()
            val codeSnippetsReviewAction = CodeSnippetsReviewAction()
            // One submenu instance holding the chat and working-set actions is shared by all three
            // menus below.
            val copilotSubMenuGroup = createCopilotActionGroup(chatAction, workingSetAction)
            // Right click groups in project
            addActionsToGroup(
                "ProjectViewPopupMenu",
                referenceAction,
                openInlineChatAction,
                codeSnippetsReviewAction,
                copilotSubMenuGroup
            )
            // Right click group for tabs
            addActionsToGroup(
                "EditorTabPopupMenu",
                referenceAction,
                openInlineChatAction,
                codeSnippetsReviewAction,
                copilotSubMenuGroup
            )
            // Right click group in editor
            addActionsToGroup(
                "EditorPopupMenu",
                addSelectionAction,
                referenceAction,
                openInlineChatAction,
                codeSnippetsReviewAction,
                copilotSubMenuGroup
            )
        } catch (
            @Suppress("TooGenericExceptionCaught")
            ex: Exception
        ) {
            log.warn("Failed to register right click entry points", ex)
        }
    }

    /**
     * Creates GitHub Copilot actions group with the given action that should be displayed in submenu group
     */
    private fun createCopilotActionGroup(vararg actions: AnAction?): DefaultActionGroup =
        DefaultActionGroup(GITHUB_COPILOT, true).also {
            it.templatePresentation.icon = CopilotIcons.COPILOT
            // Nulls are dropped and each kept action is preceded by a separator, so two actions
            // give separator, chat, separator, working set.
            actions.filterNotNull().forEach { action ->
                it.addSeparator()
                it.add(action)
            }
        }

    private fun addActionsToGroup(target: String, vararg actions: AnAction) {
        // An unknown menu id is skipped silently; a found one is cast to DefaultActionGroup and
        // the actions go to appendSection.
        ActionManager.getInstance().getAction(target)?.let {
            (it as DefaultActionGroup).appendSection(*actions)
        }
    }

    private fun onPromptTemplates(promptTemplates: Map<String, ConversationPromptTemplate>) {
        // Filter the prompt templates by scope
        val slashCommandActions: List<AnAction> = promptTemplates.values
            .filter { template -> template.scopes.contains("editor") }
            .map { template -> SlashCommandAction(template.shortDescription, template.id) }
        // With no matching templates, no menu is touched.
        if (slashCommandActions.isNotEmpty()) {
            addToGitHubActionGroup("ProjectViewPopupMenu", slashCommandActions)
            addToGitHubActionGroup("EditorPopupMenu", slashCommandActions)
            addToGitHubActionGroup("EditorTabPopupMenu", slashCommandActions)
        }
    }

    private fun addToGitHubActionGroup(
        groupName: String,
        actions: List<AnAction>,
        prepend: Boolean = true
    ) {
        val actionManager = ActionManager.getInstance()
        actionManager.getAction(groupName)?.let { group ->
            val copilotGroup = (group as DefaultActionGroup).childActionsOrStubs.firstOrNull {
                (it is DefaultActionGroup) && (it.templatePresentation.text == GITHUB_COPILOT)
            } as DefaultActionGroup?
            if (copilotGroup != null && actions.none { copilotGroup.containsAction(it) }) {
                // The default is prepend, so slash commands land above the chat and working-set
                // entries.
                if (prepend) {
                    copilotGroup.prependSection(*actions.toTypedArray())
                } else {
                    copilotGroup.appendSection(*actions.toTypedArray())
                }
            }
        }
    }
}
