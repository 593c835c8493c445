// Stand-in for the IntelliJ Platform's window manager: a plain host implementation, not the real platform.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.ex.WindowManagerEx
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JFrame

/**
 * Keeps one frame per registered project. When a project has no frame, getStatusBar makes a
 * detached StatusBarImpl and reuses it on later calls, whereas the platform's window manager gives
 * null in that case.
 */
class WindowManagerImpl : WindowManagerEx() {
    private val frames = ConcurrentHashMap<Project, IdeFrameImpl>()
    private val statusBars = ConcurrentHashMap<Project, StatusBarImpl>()

    fun register(project: Project, frame: IdeFrameImpl) { frames[project] = frame }
    fun unregister(project: Project) { frames.remove(project); statusBars.remove(project) }

    override fun getFrame(project: Project?): JFrame? = project?.let { frames[it] } ?: frames.values.singleOrNull()
    override fun getIdeFrame(project: Project?): IdeFrame? = project?.let { frames[it] } ?: frames.values.singleOrNull()
    /** The frame's status bar; without a window (tests) a detached one. */
    override fun getStatusBar(project: Project): StatusBar? =
        frames[project]?.statusBar ?: statusBars.getOrPut(project) { StatusBarImpl(project) }
    override fun suggestParentWindow(project: Project?): Window? =
        KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow ?: getFrame(project)
    override fun findVisibleFrame(): JFrame? = frames.values.firstOrNull { it.isVisible }
    override fun getAllProjectFrames(): Array<IdeFrame> = frames.values.toTypedArray()
    override fun addListener(listener: java.awt.event.WindowListener) {}
    override val mostRecentFocusedWindow: Window? get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow
}
