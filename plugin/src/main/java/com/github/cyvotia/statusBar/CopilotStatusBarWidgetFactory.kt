package com.github.cyvotia.statusBar

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory

/** Puts the assistant's status icon ([CopilotStatusBarWidget]) into each project's status bar. */
class CopilotStatusBarWidgetFactory : StatusBarWidgetFactory {
    override fun getId(): String = CopilotStatusBarWidget.ID

    override fun getDisplayName(): String = "Assistant Status"

    override fun createWidget(project: Project): StatusBarWidget = CopilotStatusBarWidget(project)
}
