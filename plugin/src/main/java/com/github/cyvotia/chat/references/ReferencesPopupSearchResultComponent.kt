/*
 * Lays out one result row from left to right: the result's icon, its name, and the parent folder's
 * presentable path when the file has a parent. The path label asks for zero width, so it only gets
 * the space left over in the row. The row's width is fixed at 415 pixels, and its height comes
 * from the labels.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.ui.component.TruncateLeftLabel
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel

data class ReferencesPopupSearchResultComponent(
    val result: FileSearchResult
) : JPanel(BorderLayout()) {

    init {
        isOpaque = false
        // Replaces the BorderLayout given to the JPanel constructor, so the children are laid out
        // horizontally.
        layout = BoxLayout(this, BoxLayout.X_AXIS)

        // Add icon
        val iconLabel = JLabel(result.icon)
        iconLabel.border = BorderFactory.createEmptyBorder(0, 5, 0, 5)
        add(iconLabel)

        val nameLabel = JLabel(result.name)
        nameLabel.border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
        add(nameLabel)

        // Add path (will be truncated if needed)
        result.file.parent?.let { parent ->
            val truncateLeftLabel = TruncateLeftLabel(parent.presentableUrl).apply {
                // Uses the theme's info colour when one is defined, and otherwise a gray fallback
                // with separate light and dark values.
                foreground = JBColor.namedColor("Component.infoForeground", JBColor(Gray._153, Gray._120))
                preferredSize = Dimension(0, preferredSize.height) // Zero preferred width, keep height
                border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
            }
            add(truncateLeftLabel)
        }

        // 415 pixels is 20 less than the popup's 435-pixel minimum width.
        preferredSize = Dimension(415, preferredSize.height) // Fixed width, keep the current preferred height
        maximumSize = preferredSize
    }
}
