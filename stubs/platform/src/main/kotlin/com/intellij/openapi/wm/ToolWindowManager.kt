// Stand-in for the IntelliJ Platform's ToolWindowManager: a plain host implementation, not the real platform.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project

abstract class ToolWindowManager {
    abstract val project: Project
    abstract val toolWindowIds: Array<String>
    abstract val activeToolWindowId: String?
    abstract fun getToolWindow(id: String?): ToolWindow?
    abstract fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow
    abstract fun registerToolWindow(id: String, canCloseContent: Boolean, anchor: ToolWindowAnchor): ToolWindow
    abstract fun registerToolWindow(id: String, canCloseContent: Boolean, anchor: ToolWindowAnchor, parentDisposable: Disposable, canWorkInDumbMode: Boolean): ToolWindow
    abstract fun registerToolWindow(id: String, canCloseContent: Boolean, anchor: ToolWindowAnchor, parentDisposable: Disposable, canWorkInDumbMode: Boolean, secondary: Boolean): ToolWindow
    abstract fun unregisterToolWindow(id: String)
    abstract fun invokeLater(runnable: Runnable)
    abstract fun isEditorComponentActive(): Boolean
    abstract fun activateEditorComponent()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
    }
}
