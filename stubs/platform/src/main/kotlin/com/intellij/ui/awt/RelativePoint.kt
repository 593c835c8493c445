// Stand-in for the IntelliJ Platform's RelativePoint: a plain host implementation, not the real platform.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

/** A point given in the coordinates of a component (or of the screen when there is none). */
open class RelativePoint private constructor(private val owner: Component?, private val where: Point, @Suppress("UNUSED_PARAMETER") marker: Boolean) {
    constructor(component: Component, point: Point) : this(component, Point(point), true)
    constructor(screenPoint: Point) : this(null, Point(screenPoint), false)
    constructor(event: MouseEvent) : this(event.component, event.point, true)

    /** The component the point is relative to (null: screen coordinates). */
    val component: Component? get() = owner
    val originalComponent: Component? get() = owner
    /** The point in the owner's coordinates. */
    val point: Point get() = Point(where)
    val originalPoint: Point get() = Point(where)

    /** The point in screen coordinates. */
    val screenPoint: Point
        get() {
            val p = Point(where)
            val c = owner ?: return p
            return try { SwingUtilities.convertPointToScreen(p, c); p } catch (_: Exception) { p }
        }

    /** The point in the coordinates of [target] (screen coordinates for null). */
    fun getPoint(target: Component?): Point {
        val p = screenPoint
        if (target == null) return p
        return try { SwingUtilities.convertPointFromScreen(p, target); p } catch (_: Exception) { p }
    }

    override fun toString(): String = "RelativePoint($where in $owner)"

    companion object {
        @JvmStatic fun getNorthWestOf(component: Component): RelativePoint = RelativePoint(component, Point(0, 0))
        @JvmStatic fun getSouthWestOf(component: Component): RelativePoint = RelativePoint(component, Point(0, component.height))
        @JvmStatic fun getCenterOf(component: Component): RelativePoint = RelativePoint(component, Point(component.width / 2, component.height / 2))
        @JvmStatic fun fromScreen(screenPoint: Point): RelativePoint = RelativePoint(screenPoint)
    }
}
