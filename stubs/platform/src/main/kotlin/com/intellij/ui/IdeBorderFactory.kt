// Stand-in for the IntelliJ Platform's IdeBorderFactory: a plain host implementation, not the real platform.
package com.intellij.ui

import javax.swing.BorderFactory
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.TitledBorder

object IdeBorderFactory {
    /** A one-pixel border on all sides in the panel border color. */
    @JvmStatic fun createBorder(): Border = createBorder(SideBorder.ALL)

    @JvmStatic fun createBorder(borders: Int): Border {
        val c = UIManager.getColor("Component.borderColor") ?: JBColor.GRAY
        return BorderFactory.createMatteBorder(
            if (borders and SideBorder.TOP != 0) 1 else 0,
            if (borders and SideBorder.LEFT != 0) 1 else 0,
            if (borders and SideBorder.BOTTOM != 0) 1 else 0,
            if (borders and SideBorder.RIGHT != 0) 1 else 0,
            c,
        )
    }

    @JvmStatic fun createTitledBorder(title: String): TitledBorder = BorderFactory.createTitledBorder(title)
    @JvmStatic fun createEmptyBorder(): Border = BorderFactory.createEmptyBorder()
}
