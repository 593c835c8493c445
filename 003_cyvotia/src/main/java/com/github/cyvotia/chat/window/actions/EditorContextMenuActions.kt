package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.actions.SlashCommandAction
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.inline.OpenInlineChatAction
import com.github.cyvotia.chat.input.prompt.templates.ChatPromptTemplateListener
import com.github.cyvotia.chat.references.ReferenceAction
import com.github.cyvotia.platform.utils.appendSection
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.prependSection
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup

/**
 * The constructor is private, so instances come only from register(). Each instance adds its own
 * template listener.
 */
class EditorContextMenuActions private constructor(val log: Logger = GitHubLogger(EditorContextMenuActions::class.java)
) {

    /**
     * Registered here so templates that arrive later still add menu entries.
     */
    init {
        // listen to new prompt template and register the templates
        ChatPromptTemplateListener.register(::onPromptTemplates)
    }

    /**
     * Register the following items to the right click context menu
     * GitHub Copilot
     *      Invoke `XXX`
     * 		Chat
     * 		Invoke References
     * 		Invoke Inline Chat
     *
     * here Chat is the action activating the chat tool window, Invoke References, Invoke Inline Chat are regular
     * actions while Invoke `XXX` are actions created for the templates
     */
    private fun registerChatActions() {
        try {
            // create GitHub Copilot menu items except command templates
            val copilotActionGroup = DefaultActionGroup(GITHUB_COPILOT, true)
            copilotActionGroup.templatePresentation.icon = CopilotIcons.COPILOT

            val tabAction = ActionManager.getInstance().getAction(
                "ActivateGitHubCopilotChatToolWindow")
            // The chat tool window action may not be registered. In that case the group is built
            // without it.
            if (tabAction != null) {
                copilotActionGroup.addSeparator()
                copilotActionGroup.add(tabAction)
            }
            copilotActionGroup.addSeparator()
            copilotActionGroup.add(ReferenceAction())
            copilotActionGroup.addSeparator()
            copilotActionGroup.add(OpenInlineChatAction())

            // add actions to menu
            addGitHubCopilotActionGroup("ProjectViewPopupMenu", copilotActionGroup)
            addGitHubCopilotActionGroup("EditorPopupMenu", copilotActionGroup)
            addGitHubCopilotActionGroup("EditorTabPopupMenu", copilotActionGroup)
        } catch (e : Exception) {
            // log and continue if right click entry points can't be registered
            log.warn("Failed to register right click entry points", e)
        }
    }

    /**
     * dynamic adding actions based on command templates received
     */
    private fun onPromptTemplates(promptTemplates: Map<String, ConversationPromptTemplate>) {
        // editor context menu entry points only support templates with editor scope
        val slashCommandActions = promptTemplates.values
            .filter { "editor" in it.scopes }
            .map { SlashCommandAction(it.shortDescription, it.id) }
        // Only templates with the "editor" scope remain. If none remain, no menu is changed.
        if (slashCommandActions.isNotEmpty()) {
            // add actions to menu
            addToGitHubActionGroup("ProjectViewPopupMenu", slashCommandActions)
            addToGitHubActionGroup("EditorPopupMenu", slashCommandActions)
            addToGitHubActionGroup("EditorTabPopupMenu", slashCommandActions)
        }
    }

    /**
     * add git hub copilot action group to project view & editor context menu,
     * unless it is already there.
     */
    private fun addGitHubCopilotActionGroup(target: String, actionGroup: DefaultActionGroup) {
        val group = ActionManager.getInstance().getAction(target)
        if (group != null) {
            // GitHub Copilot menu already exist
            val existingGroup = (group as DefaultActionGroup)
                .childActionsOrStubs
                .firstOrNull { it is DefaultActionGroup && it.templatePresentation.text == GITHUB_COPILOT }
            // Matching on the text stops a second register() from adding another Copilot group.
            if (existingGroup == null) {
                appendSection(group as DefaultActionGroup, actionGroup)
            }
        }
    }

    /**
     * add action to project view & editor context menu, plugin copilot menu
     * will not be added if not exists yet
     */
    private fun addToGitHubActionGroup(groupName: String, actions: List<AnAction>, prepend: Boolean = true) {
        val group = ActionManager.getInstance().getAction(groupName)
        if (group != null) {
            // GitHub Copilot menu already exist
            val copilotActionGroup = (group as DefaultActionGroup)
                .childActionsOrStubs
                .firstOrNull { it is DefaultActionGroup && it.templatePresentation.text == GITHUB_COPILOT } as? DefaultActionGroup
            // With no Copilot group in this menu, the actions are dropped, not queued.
            if (copilotActionGroup != null && actions.none { copilotActionGroup.containsAction(it) }) {
                if (prepend) {
                    prependSection(copilotActionGroup, *actions.toTypedArray())
                } else {
                    appendSection(copilotActionGroup, *actions.toTypedArray())
                }
            }
        }
    }

    companion object {
        private const val GITHUB_COPILOT = "GitHub Copilot"
        /**
         * Each call builds a new instance and registers another template listener.
         */
        fun register() {
            // register chat action.
            EditorContextMenuActions().registerChatActions()
        }
    }
}
