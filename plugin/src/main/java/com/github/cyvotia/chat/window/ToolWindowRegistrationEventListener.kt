/*
 * Registers the GitHub Copilot Chat tool window at runtime, either when a project opens or when
 * feature flags arrive. Both entry points queue work on the UI thread and lead into
 * processRegistrationEvent. That method registers only when flags are present, both chat flags are
 * enabled, the plugin is a nightly build, and no window with that id exists yet. Registration
 * creates the window content, adds the open-chat action to several Copilot menus, adds an editor
 * right-click submenu of slash commands, and then tries to bind a default shortcut.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPlugin
import com.github.cyvotia.chat.actions.SlashCommandAction
import com.github.cyvotia.chat.input.prompt.templates.PromptTemplateService
import com.github.cyvotia.editor.CopilotEditorManager
import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.platform.utils.ProjectUtils
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager

import javax.swing.KeyStroke

/**
 * The logger can be injected through the constructor; by default it logs under this class's name.
 */
class ToolWindowRegistrationEventListener(val log: Logger = GitHubLogger(
    ToolWindowRegistrationEventListener::class.java
)) : ProjectManagerListener, CopilotFeatureFlagsListener {
    override fun projectOpened(project: Project) {
        // Uses the flags currently held by FeatureFlagManager. If none are available yet, nothing
        // happens here, and a later onFeatureFlags call can still register the window.
        ApplicationManager.getApplication().invokeLater {
            processRegistrationEvent(project, FeatureFlagManager.getFeatureFlags())
        }
    }

    override fun onFeatureFlags(featureFlags: CopilotFeatureFlags) {
        ApplicationManager.getApplication().invokeLater {
            // The flags event carries no project, so every currently open project is processed.
            for (project in ProjectManager.getInstance().openProjects) {
                processRegistrationEvent(project, featureFlags)
            }
        }
    }

    private fun processRegistrationEvent(project: Project, featureFlags: CopilotFeatureFlags?) {
        // Unknown flags are treated as a reason to skip registration, not as permission to
        // register.
        if (featureFlags == null) {
            return
        }

        val toolWindowManager = ToolWindowManager.getInstance(project)
        // Makes repeated open and flag events idempotent: once the window exists, every later
        // event stops here.
        if (toolWindowManager.getToolWindow("GitHub Copilot Chat") != null) {
            log.debug("Tool window already registered")
            return
        }

        // All three conditions must hold. For example, chat enabled on a non-nightly build
        // registers nothing.
        val shouldRegister = featureFlags.isChatEnabled && featureFlags.isChatJetBrainsEnabled
        val isNightlyVersion = CopilotPlugin.isNightlyVersion()
        if (shouldRegister && isNightlyVersion) {
            log.debug("Registering tool window")
            registerCopilotChat(toolWindowManager, project)
        }
    }

    private fun registerCopilotChat(toolWindowManager: ToolWindowManager, project: Project) {
        // register tool window
        ApplicationManager.getApplication().invokeLater {
            val serviceClass = CopilotEditorManager::class.java
            // The window's disposable parent is the project, so the window is disposed together
            // with it. If the CopilotEditorManager application service is missing, registration
            // aborts with an exception.
            val disposableParent =
                ApplicationManager.getApplication().getService(serviceClass)
                    ?: throw RuntimeException("Cannot find service ${serviceClass.name} (classloader: ${serviceClass.classLoader}")
            toolWindowManager.invokeLater {
                // Checked again because several queued registrations can pass the earlier check
                // before any of them has run.
                if (toolWindowManager.getToolWindow("GitHub Copilot Chat") == null) {
                    val toolWindow = toolWindowManager.registerToolWindow(
                        "GitHub Copilot Chat",
                        false,
                        ToolWindowAnchor.RIGHT,
                        project,
                        true
                    )
                    toolWindow.setIcon(CopilotIcons.CopilotChatToolBarIcon)
                    val toolWindowFactory = CopilotChatToolWindowFactory()
                    // The factory is called directly to fill the newly registered window with its
                    // content.
                    toolWindowFactory.createToolWindowContent(project, toolWindow)
                    // register tool window actions
                    registerChatActionInGroup(
                        "copilot.toolsActionGroupLoggedOut",
                        "copilot.toolsActionGroupLoggedIn",
                        "copilot.statusBarPopup",
                        "copilot.statusBarRestartPopup",
                        "copilot.statusBarErrorPopup",
                    )
                    // register editor popup menu actions
                    registerChatActions()
                    // register default shortcut
                    try {
                        val keymapManager = KeymapManager.getInstance()
                        val shortcut = KeyboardShortcut(KeyStroke.getKeyStroke("ctrl shift C"), null)
                        // Ctrl+Shift+C is added only when the active keymap reports no conflicting
                        // action for it, so an existing binding is never replaced.
                        if (keymapManager.activeKeymap.getConflicts(
                                "ActivateGitHubCopilotChatToolWindow",
                                shortcut
                            ).isEmpty()
                        ) {
                            keymapManager.activeKeymap.addShortcut(
                                "ActivateGitHubCopilotChatToolWindow",
                                shortcut
                            )
                        } else {
                            log.warn("Failed to register default shortcut for Copilot Chat tool window because it was already taken")
                        }
                    } catch (ex: Exception) {
                        log.warn("Failed to register default shortcut for Copilot Chat tool window", ex)
                    }
                }
            }
        }
    }

    /**
     * Adds the open-chat action to each named group, after a separator, and skips groups that are
     * missing or already contain it. A group that is not a DefaultActionGroup makes the cast
     * throw, and the catch then ends processing of the remaining groups.
     */
    private fun registerChatActionInGroup(vararg groupIds: String) {
        // add the tool window open action to each of the given action groups
        try {
            val actionManager = ActionManager.getInstance()
            val chatAction = actionManager.getAction("ActivateGitHubCopilotChatToolWindow")
            if (chatAction != null) {
                for (groupId in groupIds) {
                    // add the action to the group
                    val groupAction = actionManager.getAction(groupId)
                    if (groupAction != null) {
                        val actionGroup = groupAction as DefaultActionGroup
                        if (!actionGroup.containsAction(chatAction)) {
                            actionGroup.addSeparator()
                            actionGroup.add(chatAction)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            log.warn("Failed to register chat action in group", ex)
        }
    }

    /**
     * Builds a popup submenu titled GitHub Copilot with one SlashCommandAction per prompt template
     * whose scopes include editor, followed by a separator and the open-chat action. The submenu
     * is then appended to the editor context menu.
     */
    private fun registerChatActions() {
        try {
            val actionManager = ActionManager.getInstance()
            val editorMenu = actionManager.getAction("EditorPopupMenu")
            val promptTemplateService = PromptTemplateService()
            val copilotActionGroup = DefaultActionGroup("GitHub Copilot", true)
            copilotActionGroup.templatePresentation.icon = CopilotIcons.COPILOT
            promptTemplateService.getPromptTemplates().filter { it.scopes.contains("editor") }
                .forEach { promptTemplate ->
                    copilotActionGroup.add(
                        SlashCommandAction(
                            promptTemplate.shortDescription,
                            promptTemplate.id
                        )
                    )
                }
            // open chat window
            val chatAction = actionManager.getAction("ActivateGitHubCopilotChatToolWindow")
            if (chatAction != null) {
                copilotActionGroup.addSeparator()
                copilotActionGroup.add(chatAction)
            }
            if (editorMenu != null) {
                val editorActionGroup = editorMenu as DefaultActionGroup
                // Any DefaultActionGroup child whose text is GitHub Copilot counts as already
                // registered, so repeated runs never add a second submenu and the newly built
                // group is simply dropped.
                val isCopilotActionGroupRegistered =
                    editorActionGroup.childActionsOrStubs.any { it is DefaultActionGroup && it.templatePresentation.text == "GitHub Copilot" }
                if (!isCopilotActionGroupRegistered) {
                    editorActionGroup.addSeparator()
                    editorActionGroup.add(copilotActionGroup)
                }
            }
        } catch (ex: Exception) {
            log.warn("Failed to register right click entry points", ex)
        }
    }
}
