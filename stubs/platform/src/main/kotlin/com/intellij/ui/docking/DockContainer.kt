// Stand-in for the IntelliJ Platform's DockContainer: a plain host implementation, not the real platform.
package com.intellij.ui.docking

import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.awt.RelativeRectangle
import javax.swing.JComponent

/** A place that takes dragged contents (e.g. editor tabs) registered with the [DockManager]. */
interface DockContainer {
    enum class ContentResponse {
        ACCEPT_MOVE, ACCEPT_COPY, DENY;

        fun canAccept(): Boolean = this != DENY
    }

    /** Where on the screen drops reach this container. */
    fun getAcceptArea(): RelativeRectangle

    /** Whether [content] dragged to [point] is taken. */
    fun getContentResponse(content: DockableContent<*>, point: RelativePoint?): ContentResponse

    fun getContainerComponent(): JComponent

    /** Takes [content] dropped at [dropTarget]. */
    fun add(content: DockableContent<*>, dropTarget: RelativePoint?)

    fun isEmpty(): Boolean

    fun closeAll()

    fun isDisposeWhenEmpty(): Boolean = true
}
