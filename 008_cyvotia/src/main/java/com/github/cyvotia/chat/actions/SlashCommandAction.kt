/*
 * Editor context-menu action that sends a fixed slash command, prefixed with "/", to
 * EntryPointListener together with the current project.
 */
package com.github.cyvotia.chat.actions

import com.github.cyvotia.chat.input.EntryPointListener
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

open class SlashCommandAction(name: String, private val command: String) : AnAction(name) {
    override fun actionPerformed(e: AnActionEvent) = EntryPointListener.onEntryPoint("/$command", e.project)

    override fun update(e: AnActionEvent) {
        // The action is visible and enabled only where the place name contains "EditorPopup";
        // everywhere else it is hidden.
        e.presentation.isEnabledAndVisible = e.place.contains("EditorPopup")
        super.update(e)
    }
}
