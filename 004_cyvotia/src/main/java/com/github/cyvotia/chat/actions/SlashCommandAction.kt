/*
 * Editor context-menu action that sends a fixed slash command to the chat entry point for the
 * event's project, with callers supplying only the label and the command text.
 */
package com.github.cyvotia.chat.actions

import com.github.cyvotia.chat.input.EntryPointListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

open class SlashCommandAction(name: String, private val command: String) : AnAction(name) {
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        // For example, a command of explain is sent as /explain.
        EntryPointListener.onEntryPoint("/$command",e.project)

    }
    override fun update(e: AnActionEvent) {
        val presentation = e.presentation
        val place : String = e.place;

        // only shown in the editor context menu
        presentation.isEnabledAndVisible = place.contains("EditorPopup")
        super.update(e)
    }
}
