/*
 * Shows a popup with its bottom edge on the component's top edge. It first opens at the
 * component's top-left corner, and a listener then lifts it by its own height just before it
 * appears.
 */
package com.github.cyvotia.ui.popup

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.awt.RelativePoint

import java.awt.Point

import javax.swing.JComponent

@Suppress("UnstableApiUsage")
internal fun JBPopup.showAbove(component: JComponent) {
    val northWest = RelativePoint(component, Point())

    addListener(
        object : JBPopupListener {
            override fun beforeShown(event: LightweightWindowEvent) {
                val popup = event.asPopup()
                val location = Point(popup.locationOnScreen)
                // Only y moves: a component top at screen y 500 and a popup height of 120 put the
                // popup's top at 380.
                location.y = northWest.screenPoint.y - popup.size.height
                popup.setLocation(location)
            }
        },
    )

    show(northWest)
}
