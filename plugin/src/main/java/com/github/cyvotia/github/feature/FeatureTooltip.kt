/*
 * Entry points for creating and showing feature tooltips. The FeatureTooltip factory adds a
 * namespace to the id, applies the shared chat header and then the caller's settings before
 * building. The show variants turn a fixed point, a pair of offsets or a side-specific anchor into
 * the single show call that takes a point provider. reset clears the stored state kept under the
 * tooltip id.
 */
package com.github.cyvotia.github.feature

import com.github.cyvotia.CopilotBundleEx
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.ui.GotItTooltip

import java.awt.Component
import java.awt.Point

import javax.swing.JComponent

/**
 * The provider ignores the component and the balloon, so the point stays fixed in component
 * coordinates whatever their size.
 */
fun FeatureTooltip.show(component: JComponent, position: Balloon.Position = Balloon.Position.below, point: Point) =
    show(component, position) { _, _ -> point }

/**
 * The offsets become a fixed point: xOffset 10 and yOffset 5 anchor the tooltip at (10, 5) from
 * the component origin, and both at zero anchor it at the top-left corner.
 */
fun FeatureTooltip.show(
    component: JComponent,
    position: Balloon.Position = Balloon.Position.below,
    xOffset: Int = 0,
    yOffset: Int = 0
) =
    show(component, position, Point(xOffset, yOffset))

/**
 * Show the tooltip above the component.
 *
 * @param component The component to show the tooltip for.
 * @param pointProvider The provider to create the initial location of the tooltip 'canvas' in the component
 *   coordinates.
 */
fun FeatureTooltip.showAbove(
    component: JComponent,
    pointProvider: (Component, Balloon) -> Point = GotItTooltip.TOP_MIDDLE
) =
    show(component, Balloon.Position.above, pointProvider)

/**
 * Show the tooltip below the component.
 *
 * @param component The component to show the tooltip for.
 * @param pointProvider The provider to create the initial location of the tooltip 'canvas' in the component
 *   coordinates.
 */
fun FeatureTooltip.showBelow(
    component: JComponent,
    pointProvider: (Component, Balloon) -> Point = GotItTooltip.BOTTOM_MIDDLE
) =
    show(component, Balloon.Position.below, pointProvider)

/**
 * Show the tooltip to the left of the component.
 *
 * @param component The component to show the tooltip for.
 * @param pointProvider The provider to create the initial location of the tooltip 'canvas' in the component
 *   coordinates.
 */
fun FeatureTooltip.showLeft(
    component: JComponent,
    pointProvider: (Component, Balloon) -> Point = GotItTooltip.LEFT_MIDDLE
) =
    show(component, Balloon.Position.atLeft, pointProvider)

/**
 * Show the tooltip to the right of the component.
 *
 * @param component The component to show the tooltip for.
 * @param pointProvider The provider to create the initial location of the tooltip 'canvas' in the component
 *   coordinates.
 */
fun FeatureTooltip.showRight(
    component: JComponent,
    pointProvider: (Component, Balloon) -> Point = GotItTooltip.RIGHT_MIDDLE
) =
    show(component, Balloon.Position.atRight, pointProvider)

/**
 * Reset this tooltip so it would be displayed again.
 */
fun FeatureTooltip.reset() {
    // The key is built from the full id, so for a tooltip created with id chat it is
    // got.it.tooltip.github.copilot.chat.
    PropertiesComponent.getInstance().unsetValue("got.it.tooltip.$id")
}

fun FeatureTooltip(id: String, text: String, init: FeatureTooltipDsl.() -> Unit = {}) =
    FeatureTooltipBuilder("github.copilot.$id", text).apply {
        // The default header is set before init runs, so a header call inside init replaces it.
        header(CopilotBundleEx.Chat.Tooltip.header)
    }.apply(init).build()

/** A tooltip that introduces a feature; once dismissed it is not shown again for its [id]. */
interface FeatureTooltip {
    val id: String

    fun show(component: JComponent, position: Balloon.Position, pointProvider: (Component, Balloon) -> Point)
}
