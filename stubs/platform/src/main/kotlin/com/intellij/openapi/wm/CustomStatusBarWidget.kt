// Stand-in for the IntelliJ Platform's CustomStatusBarWidget: a plain host implementation, not the real platform.
package com.intellij.openapi.wm

import javax.swing.JComponent

interface CustomStatusBarWidget : StatusBarWidget {
    fun getComponent(): JComponent
}
