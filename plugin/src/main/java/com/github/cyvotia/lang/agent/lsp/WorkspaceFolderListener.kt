/*
 * Turns IDE project and module lifecycle events into DidChangeWorkspaceFolders notifications built
 * by AgentWorkspaceFolders, and hands them to the shared LSPManager instance. Project start-up
 * (execute) reports the project as added. Both projectClosing and projectClosed build and send a
 * removal notification for the same project. Every path checks LSPManager.isDisabled at event time
 * through whenListenerEnabled.
 */
package com.github.cyvotia.lang.agent.lsp

import com.github.cyvotia.lsp.LSPManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.ModuleListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.startup.ProjectActivity

/**
 * Sends workspace folder change notifications to the [LSPManager] when projects
 * are opened, closing or closed, and when modules are added or removed.
 *
 * Notifications are only sent while the LSP manager is not disabled.
 */
class WorkspaceFolderListener : ProjectManagerListener, ModuleListener, ProjectActivity {

    override fun projectClosed(project: Project) {
        val notification = AgentWorkspaceFolders.projectRemovedNotification(project)
        notifyWhenListenerEnabled(notification)
    }

    override fun projectClosing(project: Project) {
        val notification = AgentWorkspaceFolders.projectRemovedNotification(project)
        notifyWhenListenerEnabled(notification)
    }

    /**
     * The enabled check runs once for the whole batch, then one notification is sent per module in
     * list order. An empty list sends nothing.
     */
    override fun modulesAdded(project: Project, modules: List<Module>) = whenListenerEnabled {
        modules.forEach { module ->
            val notification = AgentWorkspaceFolders.moduleAddedNotification(module)
            notify(notification)
        }
    }

    override fun moduleRemoved(project: Project, module: Module) {
        val notification = AgentWorkspaceFolders.moduleRemovedNotification(module)
        notifyWhenListenerEnabled(notification)
    }

    /**
     * Runs as a startup activity when a project opens; the notify call inside it does not suspend.
     */
    override suspend fun execute(project: Project) {
        val notification = AgentWorkspaceFolders.projectAddedNotification(project)
        notifyWhenListenerEnabled(notification)
    }

    private fun notify(notification: DidChangeWorkspaceFolders) {
        LSPManager.getInstance().notify(notification)
    }

    private fun isListenerEnabled(): Boolean = !LSPManager.isDisabled()

    private fun notifyWhenListenerEnabled(notification: DidChangeWorkspaceFolders) = whenListenerEnabled {
        notify(notification)
    }

    /**
     * This check is evaluated on each call rather than cached, so a change to LSPManager's
     * disabled state applies from the next event.
     */
    private fun whenListenerEnabled(block: () -> Unit) {
        if (isListenerEnabled()) block()
    }
}
