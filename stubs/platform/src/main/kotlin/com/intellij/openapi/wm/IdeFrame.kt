// Stand-in for the IntelliJ Platform's IdeFrame: a plain host implementation, not the real platform.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface IdeFrame {
    val project: Project?
    val statusBar: StatusBar?
    val component: JComponent
    fun suggestChildFrameBounds(): java.awt.Rectangle = java.awt.Rectangle(100, 100, 800, 600)
}
