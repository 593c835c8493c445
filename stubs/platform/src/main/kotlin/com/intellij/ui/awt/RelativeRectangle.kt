// Stand-in for the IntelliJ Platform's RelativeRectangle: a plain host implementation, not the real platform.
package com.intellij.ui.awt

import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import javax.swing.JComponent

/** A rectangle whose corner is a [RelativePoint]. */
open class RelativeRectangle(val point: RelativePoint, val dimension: Dimension) {
    constructor() : this(RelativePoint(Point(0, 0)), Dimension(0, 0))
    constructor(component: JComponent) : this(RelativePoint(component, Point(0, 0)), component.size)

    val component: java.awt.Component? get() = point.component

    val screenRectangle: Rectangle get() = Rectangle(point.screenPoint, Dimension(dimension))

    fun getRectangleOn(target: java.awt.Component?): Rectangle = Rectangle(point.getPoint(target), Dimension(dimension))

    fun contains(screenPoint: RelativePoint): Boolean = screenRectangle.contains(screenPoint.screenPoint)
}
