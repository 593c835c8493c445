/*
 * Sets up the chat tool window. Building the factory runs one-time init and register calls for
 * chat-related services, inline chat entry points, a workspace file watcher and editor context
 * menu actions. The window's content is created in init, while createToolWindowContent stays
 * empty.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceFileWatcher
import com.github.cyvotia.chat.inline.InlineChatGutterIcon
import com.github.cyvotia.chat.inline.InlineChatIntention
import com.github.cyvotia.chat.inline.status.CachingInlineChatStatusService
import com.github.cyvotia.chat.inline.status.InlineChatStatusService
import com.github.cyvotia.chat.input.prompt.templates.PromptTemplateService
import com.github.cyvotia.chat.window.actions.EditorContextMenuActions
import com.github.cyvotia.github.feature.FeatureFlagService
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory

class CopilotChatToolWindowFactory : ToolWindowFactory, DumbAware {
    /**
     * This block runs as part of construction, so every call here has finished before the platform
     * can call init or createToolWindowContent on this factory.
     */
    init {
        // Initialize all services at load time
        FeatureFlagService.init()
        InlineChatStatusService.init()
        CachingInlineChatStatusService.init()
        ContentExclusionStatusService.init()
        PromptTemplateService.init()

        InlineChatIntention.register()
        InlineChatGutterIcon.register()
        WorkspaceFileWatcher.init()
        EditorContextMenuActions.register()
    }

    /**
     * Left empty: the window's content comes from CopilotChatToolWindow, which is built in init
     * below.
     */
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    }

    override fun init(toolWindow: ToolWindow) {
        // The created object is not stored; only what its constructor does with toolWindow is
        // used.
        CopilotChatToolWindow(toolWindow)
    }
}
