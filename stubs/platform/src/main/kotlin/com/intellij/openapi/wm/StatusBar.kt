// Stand-in for the IntelliJ Platform's StatusBar: a plain host implementation, not the real platform.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface StatusBar {
    val project: Project?
    val component: JComponent?
    var info: String?
    fun addWidget(widget: StatusBarWidget)
    fun addWidget(widget: StatusBarWidget, parentDisposable: Disposable)
    fun removeWidget(id: String)
    fun updateWidget(id: String)
    fun getWidget(id: String): StatusBarWidget?
    val allWidgets: Collection<StatusBarWidget>

    object Info {
        @JvmStatic
        fun set(text: String?, project: Project?) {
            project?.let { WindowManager.getInstance().getStatusBar(it) }?.info = text
        }
    }

    object StandardWidgets {
        const val ENCODING_PANEL = "Encoding"
        const val LINE_SEPARATOR_PANEL = "LineSeparator"
        const val POSITION_PANEL = "Position"
        const val COLUMN_SELECTION_MODE_PANEL = "InsertOverwrite"
        const val READONLY_ATTRIBUTE_PANEL = "ReadOnlyAttribute"
    }
}
