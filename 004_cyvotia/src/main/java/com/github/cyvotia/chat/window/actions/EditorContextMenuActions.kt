/*
 * Adds a "GitHub Copilot" submenu to the project-view, editor and editor-tab popup menus, and
 * fills it with actions built from prompt templates. register() constructs an instance, and its
 * init block subscribes onPromptTemplates to template updates before registerChatActions builds
 * the submenu. The submenu holds the open-chat action, the reference action and, when enabled,
 * inline chat. One group instance is appended to all three menus. Template callbacks find that
 * submenu again by its title text, so a menu that has no such group yet gets nothing.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.actions.SlashCommandAction
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.inline.OpenInlineChatAction
import com.github.cyvotia.chat.input.prompt.templates.ChatPromptTemplateListener
import com.github.cyvotia.chat.references.ReferenceAction
import com.github.cyvotia.configuration.Configuration
import com.github.cyvotia.platform.utils.appendSection
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.prependSection
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup

class EditorContextMenuActions private constructor(
    val log: Logger = GitHubLogger(EditorContextMenuActions::class.java),
) {
    companion object {
        /**
         * Each call builds a fresh instance, and each instance subscribes another template
         * listener in its init block.
         */
        fun register() = EditorContextMenuActions().registerChatActions()
        private const val GITHUB_COPILOT = "GitHub Copilot"
    }

    init {
        // Register prompt templates listener
        ChatPromptTemplateListener.register(this::onPromptTemplates)
    }

    private fun registerChatActions() {
        try {
            /* Create GitHub Copilot Group */
            val copilotActionGroup = DefaultActionGroup(GITHUB_COPILOT, true).apply {
                templatePresentation.icon = CopilotIcons.COPILOT
            }

            /* Add Open Chat action */
            val registeredAction = ActionManager.getInstance().getAction("ActivateGitHubCopilotChatToolWindow")
            // If that action id was never registered, the open-chat entry and its separator are
            // left out.
            if (registeredAction != null) {
                copilotActionGroup.addSeparator()
                copilotActionGroup.add(registeredAction)
            }

            /* Add reference action */
            copilotActionGroup.addSeparator()
            copilotActionGroup.add(ReferenceAction())

            /* Add Inline Chat */
            if (Configuration.isInlineChatEnabled()) {
                // Registration happens first, and the registered action is looked up right after
                // it.
                OpenInlineChatAction.register()
                copilotActionGroup.addSeparator()
                copilotActionGroup.add(OpenInlineChatAction.getRegisteredAction())
            }

            /* Add copilot group to project menu */
            addGitHubCopilotActionGroup("ProjectViewPopupMenu", copilotActionGroup)

            /* Add copilot group to editor menu */
            addGitHubCopilotActionGroup("EditorPopupMenu", copilotActionGroup)

            /* Add copilot group to tab menu */
            addGitHubCopilotActionGroup("EditorTabPopupMenu", copilotActionGroup)
        } catch (e: Exception) {
            // An exception skips the remaining steps, and menus that already received the group
            // keep it.
            log.warn("Failed to register right click entry points", e)
        }
    }

    private fun onPromptTemplates(promptTemplates: Map<String, ConversationPromptTemplate>) {
        // A template with scopes ["editor", "chat"] is kept and labelled with its
        // shortDescription, while one scoped only to ["chat"] is dropped.
        val actions = promptTemplates.values.filter { it.scopes.contains("editor") }
            .map { SlashCommandAction(it.shortDescription, it.id) }
        if (actions.isNotEmpty()) {
            addToGitHubActionGroup("ProjectViewPopupMenu", actions)
            addToGitHubActionGroup("EditorPopupMenu", actions)
            addToGitHubActionGroup("EditorTabPopupMenu", actions)
        }
    }

    private fun addGitHubCopilotActionGroup(target: String, actionGroup: DefaultActionGroup) {
        // An unknown menu id is ignored. If the id resolves to something other than a
        // DefaultActionGroup, the cast below throws.
        val targetGroup = ActionManager.getInstance().getAction(target) ?: return
        targetGroup as DefaultActionGroup
        // Matching by the title means that a second call for the same menu finds the group and
        // adds no duplicate.
        val hasCopilotGroup = targetGroup.childActionsOrStubs.any {
            it is DefaultActionGroup && it.templatePresentation.text == "GitHub Copilot"
        }
        if (!hasCopilotGroup) {
            targetGroup.appendSection(actionGroup)
        }
    }

    private fun addToGitHubActionGroup(groupName: String, actions: List<AnAction>) {
        val targetGroup = ActionManager.getInstance().getAction(groupName) ?: return
        targetGroup as DefaultActionGroup
        // When no child group has that title, as? gives null and the method does nothing.
        val copilotGroup = targetGroup.childActionsOrStubs.firstOrNull {
            it is DefaultActionGroup && it.templatePresentation.text == "GitHub Copilot"
        } as? DefaultActionGroup
        // All three menus may share one group instance, so actions already in it are not added again.
        if (copilotGroup != null && actions.none { copilotGroup.containsAction(it) }) {
            // The check is all-or-nothing, because one matching action skips the whole list. With
            // one shared group, the second and third menus find this same list already present.
            copilotGroup.prependSection(*actions.toTypedArray())
        }
    }
}
