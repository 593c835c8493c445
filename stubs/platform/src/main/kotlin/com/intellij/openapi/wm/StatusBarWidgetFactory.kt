// Stand-in for the IntelliJ Platform's StatusBarWidgetFactory: a plain host implementation, not the real platform.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface StatusBarWidgetFactory {
    fun getId(): String
    fun getDisplayName(): String
    fun isAvailable(project: Project): Boolean = true
    fun createWidget(project: Project): StatusBarWidget
    fun createWidget(project: Project, scope: kotlinx.coroutines.CoroutineScope): StatusBarWidget = createWidget(project)
    fun disposeWidget(widget: StatusBarWidget) = com.intellij.openapi.util.Disposer.dispose(widget)
    fun canBeEnabledOn(statusBar: StatusBar): Boolean = true
    fun isEnabledByDefault(): Boolean = true
    fun isConfigurable(): Boolean = true
}
