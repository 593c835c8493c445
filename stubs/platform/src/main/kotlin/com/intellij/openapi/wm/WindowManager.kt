// Stand-in for the IntelliJ Platform's WindowManager: a plain host implementation, not the real platform.
package com.intellij.openapi.wm

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.awt.Window
import javax.swing.JFrame

abstract class WindowManager {
    abstract fun getFrame(project: Project?): JFrame?
    abstract fun getIdeFrame(project: Project?): IdeFrame?
    abstract fun getStatusBar(project: Project): StatusBar?
    abstract fun suggestParentWindow(project: Project?): Window?
    abstract fun findVisibleFrame(): JFrame?
    abstract fun getAllProjectFrames(): Array<IdeFrame>
    abstract fun addListener(listener: java.awt.event.WindowListener)
    /**
     * This stub answers false unless a subclass overrides it, while the platform's WindowManager
     * leaves this method abstract.
     */
    open fun isFullScreenSupportedInCurrentOS(): Boolean = false

    companion object {
        @JvmStatic
        fun getInstance(): WindowManager = ApplicationManager.getApplication().getService(WindowManager::class.java)
    }
}
