/*
 * Builds a "GitHub Copilot" submenu and attaches it to the project view, editor and editor tab
 * context menus once the chat tool window is registered. It then fills that submenu with slash
 * command actions whenever prompt templates arrive. The constructor registers the instance for
 * template callbacks, which may come before or after tool window registration. Templates that
 * arrive before the submenu exists are not kept, because the submenu is found again in each menu
 * by its "GitHub Copilot" text. One DefaultActionGroup instance is shared by all three menus.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.actions.SlashCommandAction
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.input.prompt.templates.ChatPromptTemplateListener
import com.github.cyvotia.chat.references.ReferenceAction
import com.github.cyvotia.platform.utils.appendSection
import com.github.cyvotia.platform.utils.prependSection
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

class EditorContextMenuActions(val log: Logger = GitHubLogger(EditorContextMenuActions::class.java)) :
    ToolWindowManagerListener, ChatPromptTemplateListener {

    /**
     * Registration happens at construction, so every instance of this class receives prompt
     * template updates.
     */
    init {
        ChatPromptTemplateListener.register(this)
    }

    override fun toolWindowsRegistered(ids: List<String>, toolWindowManager: ToolWindowManager) {
        // Other tool windows are ignored; the submenu is built only when the chat window's id
        // appears in the registered list.
        if (ids.contains("GitHub Copilot Chat")) {
            registerChatActions()
        }
    }

    private fun registerChatActions() {
        try {
            // The second argument makes the group a popup, so it shows as a nested submenu rather
            // than inline items.
            DefaultActionGroup("GitHub Copilot", true).let { copilotActionGroup ->
                copilotActionGroup.templatePresentation.icon = CopilotIcons.COPILOT
                // The activate action is added only if the action manager knows that id; otherwise
                // the group starts with the separator below.
                ActionManager.getInstance().getAction("ActivateGitHubCopilotChatToolWindow")?.let {
                    copilotActionGroup.addSeparator()
                    copilotActionGroup.add(it)
                }
                copilotActionGroup.addSeparator()

                copilotActionGroup.add(ReferenceAction())

                // Each menu gets the same group object, so later additions to it appear in all
                // three menus.
                addGitHubCopilotActionGroup("ProjectViewPopupMenu", copilotActionGroup)
                addGitHubCopilotActionGroup("EditorPopupMenu", copilotActionGroup)
                addGitHubCopilotActionGroup("EditorTabPopupMenu", copilotActionGroup)
            }
        } catch (e: Exception) {
            // Any exception here, including a failed cast of a target menu, is logged and the
            // menus are left as they were.
            log.warn("Failed to register right click entry points", e)
        }
    }

    override fun onPromptTemplates(promptTemplates: Map<String, ConversationPromptTemplate>) {
        // Only templates whose scopes include "editor" become menu entries, labelled with their
        // short description and carrying their id.
        val slashCommandActions = promptTemplates.values
            .filter { it.scopes.contains("editor") }
            .map { SlashCommandAction(it.shortDescription, it.id) }

        // An empty result leaves the menus untouched.
        if (slashCommandActions.isNotEmpty()) {
            addToGitHubActionGroup("ProjectViewPopupMenu", slashCommandActions)
            addToGitHubActionGroup("EditorPopupMenu", slashCommandActions)
            addToGitHubActionGroup("EditorTabPopupMenu", slashCommandActions)
        }
    }

    private fun addGitHubCopilotActionGroup(target: String, actionGroup: DefaultActionGroup) {
        ActionManager.getInstance().getAction(target)?.let { targetGroup ->
            targetGroup as DefaultActionGroup
            // Matching by text stops a repeated registration for the same menu from appending a
            // second submenu.
            val found = targetGroup.childActionsOrStubs.any {
                it is DefaultActionGroup && it.templatePresentation.text == "GitHub Copilot"
            }

            if (!found) {
                targetGroup.appendSection(actionGroup)
            }
        }
    }

    /**
     * The whole batch is skipped if even one action is already in the submenu, so with A present,
     * the list [A, B] adds nothing. Containment is checked per action object.
     */
    private fun addToGitHubActionGroup(groupName: String, actions: List<AnAction>) {
        ActionManager.getInstance().getAction(groupName)?.let { targetGroup ->
            targetGroup as DefaultActionGroup
            targetGroup.childActionsOrStubs.firstOrNull {
                it is DefaultActionGroup && it.templatePresentation.text == "GitHub Copilot"
            }?.let {
                // The three menus share one submenu, so actions already in it are not added again.
                if (actions.none { a -> (it as DefaultActionGroup).containsAction(a) })
                    (it as DefaultActionGroup).prependSection(*actions.toTypedArray())
            }
        }
    }
}
