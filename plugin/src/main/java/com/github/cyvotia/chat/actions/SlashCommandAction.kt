/*
 * Editor context-menu action that sends a slash command to the chat entry point when chosen.
 * Subclasses or callers pass the display name and the command text without its slash. Update
 * decides visibility from where the action appears, then decides enablement from whether the
 * current file is excluded from Copilot content.
 */
package com.github.cyvotia.chat.actions

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.platform.utils.getUri
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys

open class SlashCommandAction(name: String, private val command: String) : AnAction(name) {

    override fun getActionUpdateThread(): ActionUpdateThread {

        // Update runs on a background thread because it reads file data and queries the exclusion
        // service.
        return ActionUpdateThread.BGT
    }

    override fun actionPerformed(e: AnActionEvent) {

        // The command gets a leading slash, so a command "explain" is sent as "/explain", along
        // with the event's project, which may be null.
        EntryPointListener.onEntryPoint("/$command", e.project)
    }

    override fun update(e: AnActionEvent) {

        e.presentation.run {
            e.place.run {
                // Shown only where the place name contains EditorPopup, such as the editor's
                // right-click menu; anywhere else it is hidden and disabled.
                if (this.contains("EditorPopup")) {
                    setEnabledAndVisible(true)
                } else {
                    setEnabledAndVisible(false)
                }
            }

            val file = e.getData(LangDataKeys.VIRTUAL_FILE)
            val filePath = file?.getUri() ?: ""
            // This overwrites the enabled flag set above, so an excluded file disables the action
            // even inside the editor popup.
            e.presentation.isEnabled = !ContentExclusionStatusService().isExcluded(filePath)
        }

        super.update(e)
    }
}
