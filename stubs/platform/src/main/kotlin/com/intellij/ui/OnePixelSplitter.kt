// Stand-in for the IntelliJ Platform's OnePixelSplitter: a plain host implementation, not the real platform.
package com.intellij.ui

import java.awt.Graphics
import javax.swing.UIManager

/** A [JBSplitter] whose divider is a single line. */
open class OnePixelSplitter(vertical: Boolean, proportionKey: String?, proportion: Float) : JBSplitter(vertical, proportionKey, proportion) {
    @JvmOverloads constructor(vertical: Boolean = false, proportion: Float = 0.5f) : this(vertical, null, proportion)
    constructor(proportionKey: String, proportion: Float) : this(false, proportionKey, proportion)

    init { dividerWidth = 1 }

    override fun paintDivider(g: Graphics, width: Int, height: Int) {
        g.color = UIManager.getColor("Separator.foreground") ?: JBColor.GRAY
        g.fillRect(0, 0, width, height)
    }
}
