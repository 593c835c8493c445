/*
 * Here the animation toggles do nothing and runActionOnScrollingFinished runs the action at once,
 * whereas the platform defers it while a scroll animation is running.
 */
package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's ScrollingModel: a plain host implementation, not the real platform.
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.VisibleAreaListener
import java.awt.Rectangle

interface ScrollingModel {
    val visibleArea: Rectangle
    val visibleAreaOnScrollingFinished: Rectangle get() = visibleArea
    val verticalScrollOffset: Int
    val horizontalScrollOffset: Int
    fun scrollToCaret(scrollType: ScrollType)
    fun scrollTo(pos: LogicalPosition, scrollType: ScrollType)
    fun scrollVertically(scrollOffset: Int)
    fun scrollHorizontally(scrollOffset: Int)
    fun disableAnimation() {}
    fun enableAnimation() {}
    fun runActionOnScrollingFinished(action: Runnable) = action.run()
    fun addVisibleAreaListener(listener: VisibleAreaListener)
    fun addVisibleAreaListener(listener: VisibleAreaListener, disposable: Disposable)
    fun removeVisibleAreaListener(listener: VisibleAreaListener)
}
