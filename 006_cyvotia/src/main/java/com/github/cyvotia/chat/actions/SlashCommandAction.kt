/*
 * Adds an editor context-menu entry for one slash command. A click records a click event and
 * passes "/" plus the command, with the project, to the chat entry point. update shows the entry
 * only where the place name contains "EditorPopup", disables it when content exclusion blocks the
 * current file, and records a shown event whenever the entry ends up visible.
 */
package com.github.cyvotia.chat.actions

import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.chat.window.actions.ContextMenuTelemetry
import com.github.cyvotia.contentexclusion.ContentExclusionStatusService
import com.github.cyvotia.contentexclusion.isFileEnabled
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys

open class SlashCommandAction constructor(
    name: String,
    private val command: String,
) : AnAction(name) {

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    override fun actionPerformed(e: AnActionEvent) {
        ContextMenuTelemetry.trackActionClicked(e, "SlashCommand", item = mapOf("slashCommand" to command))
        EntryPointListener.onEntryPoint("/$command", e.project)
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.place.contains("EditorPopup")
        val contentExclusionService = ContentExclusionStatusService.getInstance()
        val file = e.getData(LangDataKeys.VIRTUAL_FILE)
        // This overrides only the enabled flag set above, so for an excluded file the entry stays
        // visible but greyed out.
        e.presentation.isEnabled = contentExclusionService.isFileEnabled(file)
        super.update(e)
        if (e.presentation.isVisible) { ContextMenuTelemetry.trackActionShown(e, "SlashCommand", item = mapOf("slashCommand" to command)) }
    }
}
