// Stand-in for the IntelliJ Platform's JBScrollPane: a plain host implementation, not the real platform.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

open class JBScrollPane : JScrollPane {
    constructor() : super()
    constructor(view: Component?) : super(view)
    constructor(vsbPolicy: Int, hsbPolicy: Int) : super(vsbPolicy, hsbPolicy)
    constructor(view: Component?, vsbPolicy: Int, hsbPolicy: Int) : super(view, vsbPolicy, hsbPolicy)

    init {
        verticalScrollBar.unitIncrement = 16; horizontalScrollBar.unitIncrement = 16
        // Like the platform's, every corner holds a component painted in the pane's colours.
        for (c in listOf(ScrollPaneConstants.UPPER_LEFT_CORNER, ScrollPaneConstants.UPPER_RIGHT_CORNER,
            ScrollPaneConstants.LOWER_LEFT_CORNER, ScrollPaneConstants.LOWER_RIGHT_CORNER)) setCorner(c, javax.swing.JPanel())
    }

    fun setOverlappingScrollBar(overlapping: Boolean) {}

    /** Which scroll bars are drawn on the opposite side (a client property keyed by Flip::class.java). */
    enum class Flip { NONE, VERTICAL, HORIZONTAL, BOTH }

    companion object {
        const val HORIZONTAL_SCROLLBAR_NEVER = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        const val HORIZONTAL_SCROLLBAR_AS_NEEDED = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
        const val HORIZONTAL_SCROLLBAR_ALWAYS = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
        const val VERTICAL_SCROLLBAR_NEVER = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
        const val VERTICAL_SCROLLBAR_AS_NEEDED = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
        const val VERTICAL_SCROLLBAR_ALWAYS = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
    }
}
